/*
 * Shows the picture whose path arrives in the arguments and lets the user either go back to take
 * another or confirm it. Each confirm click becomes a stream of that path, which
 * ValidatePicturePresenter turns into upload states passed back through render. The presenter is
 * bound at the end of onBindView, once every view is looked up, and unbound before the view is
 * torn down.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.picture

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable

class ValidatePictureController(args: Bundle) : BaseController(args) {

    private var mPictureView: DrasalinProfilePic? = null

    private var mTakeAnotherPicture: DrasalinImageButton? = null
    private var mValidatePicture: Button? = null
    private var mUploadProgressBar: ProgressBar? = null

    companion object {
        /**
         * Argument key for the picture path, read once to display it and again on every confirm
         * click.
         */
        val IMAGE_PATH: String = "ValidatePictureController.imageBytes"
        /**
         * Router tag that the take-another button pops back to.
         */
        val CHANGE_PICTURE_TAG: String = "CHANGE_PICTURE_CONTROLLER"
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_profile_crop_picture_validate, container, false)
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        mPictureView = view.findViewById(R.id.profile_validate_picture_pic_view) as DrasalinProfilePic
        mTakeAnotherPicture = view.findViewById(R.id.profile_change_picture_take_another_picture) as DrasalinImageButton
        mValidatePicture = view.findViewById(R.id.profile_change_picture_validate_button) as Button
        mUploadProgressBar = view.findViewById(R.id.profile_change_picture_upload_progress) as ProgressBar

        val image = args.getString(ValidatePictureController.IMAGE_PATH)
        // The path goes to the picture view together with the purple colour from resources.
        mPictureView?.setPicture(image, resources!!.getColor(R.color.purple))

        mTakeAnotherPicture?.setOnClickListener {
            router.popToTag(CHANGE_PICTURE_TAG)
        }

        // Binding must come after the lookups above, because updatePictureIntent dereferences
        // mValidatePicture with !!.
        ValidatePicturePresenter.bind(this)
    }

    override fun onDestroyView(view: View) {
        // Disposing first stops any later render call from touching views that are being
        // destroyed.
        ValidatePicturePresenter.unbind()
        super.onDestroyView(view)
    }

    /**
     * Every click emits the path stored in the arguments, so a retry uploads the same file again.
     */
    fun updatePictureIntent(): Observable<String> {
        return RxView.clicks(mValidatePicture!!)
                .map { args.getString(ValidatePictureController.IMAGE_PATH) }
    }

    fun render(state: ValidatePictureViewState) {
        when (state) {

            is ValidatePictureViewState.Initial -> {
                mUploadProgressBar?.visibility = View.GONE
                mUploadProgressBar?.progress = 0
                mValidatePicture?.isEnabled = true
            }

            is ValidatePictureViewState.InProgress -> {
                mUploadProgressBar?.visibility = View.VISIBLE
                // Rounds the Double to the nearest whole step of the 0–100 bar, so 42.6 shows as
                // 43.
                val state = Math.round(state.progress).toInt()

                // reset the bar before setting the new progress
                mUploadProgressBar?.max = 0;
                mUploadProgressBar?.progress = 0;

                mUploadProgressBar?.max = 100;
                mUploadProgressBar?.progress = state;

                // Disabling confirm during an upload keeps a second click from starting another
                // upload through the presenter's flatMap.
                mValidatePicture?.isEnabled = false
            }

            is ValidatePictureViewState.Uploaded -> {
                mUploadProgressBar?.visibility = View.GONE
                mUploadProgressBar?.progress = 100
                mValidatePicture?.isEnabled = false

                // Uploaded and Valid are handled the same way, leaving the whole picture-editing
                // flow for the root screen.
                router.popToRoot()
            }
            is ValidatePictureViewState.Valid -> {
                mUploadProgressBar?.visibility = View.GONE
                mUploadProgressBar?.progress = 100
                mValidatePicture?.isEnabled = false

                router.popToRoot()

            }

            is ValidatePictureViewState.UploadError -> {
                mUploadProgressBar?.visibility = View.GONE
                mUploadProgressBar?.progress = 0
                // After an error the bar resets and confirm is enabled again so the user can
                // retry; the presenter's subscription stays alive.
                mValidatePicture?.isEnabled = true

            }

        }
    }

}
