/*
 * Holds the whole messaging input state as one immutable value that also serves as a
 * MessagingPartial.
 */
package com.drasalin.castrapp.ui.containers.messaging.input

import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Author
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.ui.containers.messaging.MessagingPartial

/**
 * Every field has a default, so InputViewState() means empty text, no media, no quotes and a
 * hidden picture layout.
 */
data class InputViewState(
    val text: String = "",
    val media: Media? = null,
    val magicWords: List<MagicWord> = ArrayList(),
    val isTakePictureLayoutVisible: Boolean = false,
    val quotedAuthors: List<Author> = ArrayList()
) : MessagingPartial
