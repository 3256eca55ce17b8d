/*
 * Closed set of events the messaging input handles, so a when over InputAction can be exhaustive
 * without an else branch.
 */
package com.drasalin.castrapp.ui.containers.messaging.input

import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Author

sealed class InputAction {
    object Reset : InputAction()

    data class ChangeText(val text: String) : InputAction()

    object SwitchAttachBtn : InputAction()

    /**
     * The media here may be null.
     */
    data class AttachMedia(val media: Media?) : InputAction()

    data class QuoteAuthor(val author: Author) : InputAction()
}
