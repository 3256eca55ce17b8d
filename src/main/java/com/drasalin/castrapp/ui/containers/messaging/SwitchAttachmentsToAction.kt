/*
 * Maps any emitted item, ignoring its value, to the single InputAction.SwitchAttachBtn object.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.input.InputAction

internal object SwitchAttachmentsToAction : io.reactivex.functions.Function<Any, InputAction.SwitchAttachBtn> {
    override fun apply(it: Any) = InputAction.SwitchAttachBtn
}
