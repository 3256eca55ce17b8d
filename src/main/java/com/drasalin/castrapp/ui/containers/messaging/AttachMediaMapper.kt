/*
 * Wraps a chosen Media item in an InputAction.AttachMedia, so an RxJava map step can turn media
 * picks into input actions.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.ui.containers.messaging.input.InputAction

import io.reactivex.functions.Function

internal object AttachMediaMapper : Function<Media, InputAction.AttachMedia> {
    override fun apply(it: Media): InputAction.AttachMedia =
        InputAction.AttachMedia(it)
}
