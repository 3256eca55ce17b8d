package com.drasalin.castrapp.ui.containers.profile.edit.picture

import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.user.AuthUserProfile
import com.drasalin.castrapp.domain.user.UserInteractor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

object ValidatePicturePresenter {

    private var mDisposable: Disposable? = null

    /**
     * Error always maps to code 0, and Ongoing shows as an upload at 0 progress.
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

        // Clicks arriving before the auth profile has emitted are dropped by withLatestFrom.
        val updateImageIntent = view.updatePictureIntent()
                .withLatestFrom(UserInteractor.getAuthUserProfile().toObservable(), BiFunction { t1: String, t2: AuthUserProfile -> Pair(Media(t1), t2) })
                .flatMap { UserInteractor.updateProfilePicture(it.first, it.second.userId) }
                .map { mapUpdateImageIntent(it) }

        // Upload updates may come from other threads, so rendering is moved to the main thread.
        mDisposable = updateImageIntent
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.render(it) }
    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
    }

}
