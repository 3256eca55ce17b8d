/*
 * The states the channel picture screen can render, from Initial through upload progress or error
 * to Valid.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import com.drasalin.castrapp.domain.model.media.Media

sealed class ValidateChannelPictureViewState() {
    object Initial : ValidateChannelPictureViewState()

    data class UploadError(val error: Int) : ValidateChannelPictureViewState()
    /**
     * Comes from the Uploading status, or is 0.0 while Ongoing.
     */
    data class InProgress(val progress: Double) : ValidateChannelPictureViewState()
    data class Uploaded(val media: Media) : ValidateChannelPictureViewState()

    object Valid : ValidateChannelPictureViewState()
}
