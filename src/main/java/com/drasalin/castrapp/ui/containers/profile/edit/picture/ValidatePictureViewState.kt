/*
 * Lists every state the picture-confirmation screen can show, so the when in render covers them
 * all.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.picture

import com.drasalin.castrapp.domain.model.media.Media

sealed class ValidatePictureViewState {
    object Initial : ValidatePictureViewState()
    /**
     * A percentage, rounded to an integer for the bar.
     */
    data class InProgress(val progress: Double) : ValidatePictureViewState()
    data class Uploaded(val media: Media) : ValidatePictureViewState()
    object Valid : ValidatePictureViewState()
    data class UploadError(val error: Int) : ValidatePictureViewState()
}
