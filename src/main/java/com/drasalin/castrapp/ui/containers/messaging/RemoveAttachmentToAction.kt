/*
 * Maps any emitted item, whatever its value, to InputAction.AttachMedia carrying null media.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.input.InputAction

internal object RemoveAttachmentToAction : io.reactivex.functions.Function<Any, InputAction.AttachMedia> {
    override fun apply(it: Any) = InputAction.AttachMedia(null)
}
