/*
 * Maps any emitted item, ignoring its value, to the single InputAction.Reset object.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.input.InputAction

internal object ResetInputToAction : io.reactivex.functions.Function<Any, InputAction.Reset> {
    override fun apply(it: Any) = InputAction.Reset
}
