/*
 * Shows a picture chosen for a channel and lets the user confirm or discard it. onBindView finds
 * the views and loads the image path from args. onAttach binds ValidateChannelPicturePresenter.
 * Validate clicks come out of updatePictureIntent as (channel id, Media) pairs, and render maps
 * upload states onto the progress bar and button. Leaving with success pops back to the settings
 * controller.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable

import kotlin.Pair

class ValidateChannelPictureController(args: Bundle) : BaseController(args) {
    /**
     * Each of these is null until onBindView sets it.
     */
    private var mPictureView: DrasalinProfilePic? = null
    private var mTakeAnotherPicture: DrasalinImageButton? = null
    private var mValidatePicture: Button? = null
    private var mUploadProgressBar: ProgressBar? = null

    companion object {
        /**
         * Keys into the args Bundle; IMAGE_PATH feeds both the preview and the Media sent on
         * validate.
         */
        val IMAGE_PATH = "ValidateChannelPictureController.image"
        val CHANNEL_ID = "ValidateChannelPictureController.cid"
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_channel_settings_validate_picture, container, false)
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        mPictureView = view.findViewById(R.id.channel_validate_picture_pic_view) as DrasalinProfilePic
        mTakeAnotherPicture = view.findViewById(R.id.channel_change_picture_cancel) as DrasalinImageButton
        mValidatePicture = view.findViewById(R.id.channel_change_picture_validate_button) as Button
        mUploadProgressBar = view.findViewById(R.id.channel_change_picture_upload_progress) as ProgressBar
        mPictureView?.setPicture(args.getString(IMAGE_PATH), resources!!.getColor(R.color.purple))
        mTakeAnotherPicture?.setOnClickListener {
            // Goes back to the settings screen without uploading anything.
            router.popToTag("CHANNEL_SETTINGS_CONTROLLER")
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // updatePictureIntent dereferences mValidatePicture with !!, so it only works after
        // onBindView has run.
        ValidateChannelPicturePresenter.bind(this)
    }

    fun updatePictureIntent(): Observable<Pair<String, Media>> {
        return RxView.clicks(mValidatePicture!!)
                .map {
                    // Args are read on every click, so each click emits a new pair with the same
                    // id and path.
                    val cid = args.getString(CHANNEL_ID)
                    val uri = args.getString(IMAGE_PATH)
                    val media = Media(uri)
                    return@map Pair(cid, media)
                }
    }


    fun render(state: ValidateChannelPictureViewState) {
        if (state is ValidateChannelPictureViewState.Initial) {
            mUploadProgressBar?.visibility = View.GONE
            mUploadProgressBar?.progress = 0
            mValidatePicture?.isEnabled = true
        } else if (state is ValidateChannelPictureViewState.InProgress) {
            mUploadProgressBar?.visibility = View.VISIBLE
            // Rounds to the nearest whole number, so 42.6 becomes 43.
            val progress = Math.round(state.progress).toInt()
            // The bar is cleared to max 0 and progress 0, then max is set to 100. Each update
            // therefore starts from a reset bar, and progress reads as a percentage.
            mUploadProgressBar?.max = 0
            mUploadProgressBar?.progress = 0
            mUploadProgressBar?.max = 100
            mUploadProgressBar?.progress = progress
            // Disabled while uploading, so no further clicks reach the intent stream.
            mValidatePicture?.isEnabled = false
        } else if (state is ValidateChannelPictureViewState.Uploaded) {
            // Handle Upload successful
            mUploadProgressBar?.visibility = View.GONE
            mUploadProgressBar?.progress = 100
            mValidatePicture?.isEnabled = false
            // Uploaded and Valid end the same way: the bar is hidden and the screen returns to
            // settings.
            router.popToTag("CHANNEL_SETTINGS_CONTROLLER")
        } else if (state is ValidateChannelPictureViewState.Valid) {
            // Handle Validation successful
            mUploadProgressBar?.visibility = View.GONE
            mUploadProgressBar?.progress = 100
            mValidatePicture?.isEnabled = false
            router.popToTag("CHANNEL_SETTINGS_CONTROLLER")
        } else if (state is ValidateChannelPictureViewState.UploadError) {
            mUploadProgressBar?.visibility = View.GONE
            mUploadProgressBar?.progress = 0
            // Re-enabled so the user can retry the upload after an error.
            mValidatePicture?.isEnabled = true
        }
    }

    fun updateProgress() {

    }
}
