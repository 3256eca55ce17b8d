/*
 * Turns channel picture update requests into screen states. bind sends each picture intent through
 * ChannelInteractor.updateChannelPicture, maps every OngoingData emission to a view state, and
 * renders it on the Android main thread. unbind ends that subscription. Because the presenter is a
 * single object, all callers share one disposable, so each bind should be matched by unbind.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.media.Media
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

internal object ValidateChannelPicturePresenter {
    private var mDisposable: Disposable? = null

    /**
     * The Error status becomes UploadError(0), and Ongoing becomes InProgress(0.0), so the
     * progress shown starts at zero.
     */
    fun mapUpdateImageIntent(ongoing: OngoingData<Media>): ValidateChannelPictureViewState {
        return when (val status = ongoing.status) {
            is OngoingStatus.Uploading -> ValidateChannelPictureViewState.InProgress(status.progress)
            is OngoingStatus.Error -> ValidateChannelPictureViewState.UploadError(0)
            is OngoingStatus.Ongoing -> ValidateChannelPictureViewState.InProgress(0.0)
            is OngoingStatus.Uploaded -> ValidateChannelPictureViewState.Uploaded(status.data)
            is OngoingStatus.Sent -> ValidateChannelPictureViewState.Valid
        }
    }

    fun bind(view: ValidateChannelPictureController) {
        val updateImageIntent = view.updatePictureIntent()
                .flatMap {
                    // The intent's pair is passed in swapped order: second first, then first.
                    ChannelInteractor.updateChannelPicture(it.second, it.first)
                }
                .map {
                    mapUpdateImageIntent(it)
                }

        mDisposable = updateImageIntent.observeOn(AndroidSchedulers.mainThread()).subscribe { view.render(it) }
    }

    fun unbind() {
        mDisposable?.dispose()
        // Clearing the field makes a repeated unbind a no-op.
        mDisposable = null
    }
}
