/*
 * Maps each text emission to an InputAction.ChangeText that holds the same string unchanged.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.input.InputAction

internal object TextChangeToAction : io.reactivex.functions.Function<String, InputAction.ChangeText> {
    override fun apply(it: String) = InputAction.ChangeText(it)
}
