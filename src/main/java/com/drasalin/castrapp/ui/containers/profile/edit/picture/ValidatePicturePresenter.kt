/*
 * Turns confirm clicks into profile-picture uploads and maps each upload status to a screen state,
 * which it delivers on the main thread. A single subscription is held at a time: bind creates it
 * and unbind disposes of it.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.picture

import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.user.UserInteractor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object ValidatePicturePresenter {

    /**
     * Holds the only live subscription; unbind clears it.
     */
    private var mDisposable: Disposable? = null

    /**
     * Ongoing shows as 0% progress, and every error maps to code 0 without its details.
     */
    fun mapUpdateImageIntent(ongoing: OngoingData<Media>): ValidatePictureViewState = when (ongoing.status) {

        is OngoingStatus.Uploading -> {
            ValidatePictureViewState.InProgress(ongoing.status.progress)
        }

        is OngoingStatus.Error -> {
            ValidatePictureViewState.UploadError(0)
        }

        is OngoingStatus.Ongoing -> {
            ValidatePictureViewState.InProgress(0.0)
        }

        is OngoingStatus.Uploaded -> {
            ValidatePictureViewState.Uploaded(ongoing.status.data)
        }

        is OngoingStatus.Sent -> {
            ValidatePictureViewState.Valid
        }

    }


    fun bind(view: ValidatePictureController) {

        // A click waits for the signed-in user's id; the profile stream's empty seed has none.
        val updateImageIntent = view.updatePictureIntent()
                .flatMapMaybe { t1 -> UserInteractor.getAuthUserProfile().filter { it.userId.isNotEmpty() }.firstElement().map { Pair(Media(t1), it) } }
                .flatMap { UserInteractor.updateProfilePicture(it.first, it.second.userId) }
                .map { mapUpdateImageIntent(it) }

        // render changes views, so results are moved onto the main thread whatever thread the
        // upload emits on.
        mDisposable = updateImageIntent
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.render(it) }
    }

    fun unbind() {
        // The safe call means unbind does nothing before bind or when called twice.
        mDisposable?.dispose()
        mDisposable = null
    }

}
