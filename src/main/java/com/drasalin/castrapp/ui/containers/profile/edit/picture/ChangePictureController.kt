/*
 * Shows the options for changing the profile picture and routes the chosen image onward. Buttons
 * are looked up in inflateView, given listeners and a relay subscription in onBindView, and
 * released in onDestroyView, so the view fields are non-null only between those calls. Camera and
 * library choices go to TakePictureUtil, whose results come back through onActivityResult and
 * onRequestPermissionsResult. A picked Media travels through the relay to the main thread, where
 * it is packed into a bundle and pushed as a CropPictureController with the profile picture type.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.picture

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.TakePictureUtil
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ChangePictureController : BaseController() {
    /**
     * Carries media from onActivityResult to the navigation subscriber; as a publish relay it
     * hands each item only to a subscriber present at that moment, so media accepted while no view
     * is bound is not replayed.
     */
    private val mPictureRelay: PublishRelay<Media> = PublishRelay.create()
    private var mPictureRelayDiposable: Disposable? = null

    private var mTakePicture: DrasalinImageButton? = null
    private var mChoosePicture: DrasalinImageButton? = null
    private var mCancelButton: DrasalinImageButton? = null
    private var mShowPicture: DrasalinImageButton? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Inflate the layout for this controller
        val view = inflater.inflate(R.layout.controller_profile_change_picture, container, false)

        mTakePicture = view.findViewById<View>(R.id.profile_change_picture_take_picture) as DrasalinImageButton
        mChoosePicture = view.findViewById<View>(R.id.profile_change_picture_choose_picture) as DrasalinImageButton
        mCancelButton = view.findViewById<View>(R.id.profile_change_picture_cancel) as DrasalinImageButton
        mShowPicture = view.findViewById<View>(R.id.profile_change_picture_show) as DrasalinImageButton

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Any null along the chain counts as no camera, which makes the take-picture button
        // unclickable below.
        var hasCamera = applicationContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) ?: false

        mTakePicture?.setOnClickListener { TakePictureUtil.onCameraClick(this) }

        // Setting a click listener makes the view clickable again, so disable it afterwards
        if(!hasCamera) {
            mTakePicture?.isClickable = false
        }

        mChoosePicture?.setOnClickListener { TakePictureUtil.onLibraryClick(this) }
        // Cancelling pops back to the root controller rather than one step, leaving the whole edit
        // flow.
        mCancelButton?.setOnClickListener { router.popToRoot() }
        mShowPicture?.setOnClickListener {
            router.pushController(RouterTransaction.with(ShowPictureController())
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        // Subscribed once per bound view and disposed in onDestroyView; observing on the main
        // thread keeps the router push on the UI thread whatever thread accepted the media.
        mPictureRelayDiposable = mPictureRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { media: Media ->
                    val bundle = Bundle()
                    bundle.putString(CropPictureController.KEY_PICTURE_URI, media.uri)
                    bundle.putString(CropPictureController.KEY_PICTURE_TYPE, CropPictureController.TYPE_PROFILE)

                    router.pushController(RouterTransaction.with(CropPictureController(bundle))
                            .pushChangeHandler(VerticalChangeHandler())
                            .popChangeHandler(VerticalChangeHandler()))
                }

    }

    override fun onAttach(view: View) {
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.profile_change_photo_title) ?: "",
                resources?.getColor(R.color.orange),
                router)
        // A null resources object gives the toolbar an empty title string.
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView(view: View) {
        // Disposing before the base teardown stops the relay from pushing a crop screen for a view
        // that is gone, and clearing the buttons drops references to the released view.
        mPictureRelayDiposable?.dispose()
        mPictureRelayDiposable = null

        mTakePicture = null
        mChoosePicture = null
        mCancelButton = null
        mShowPicture = null

        super.onDestroyView(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The lambda forwards whatever Media TakePictureUtil hands back into the relay, which then
        // opens the crop screen.
        TakePictureUtil.onTakePictureActivityResult(
                this,
                requestCode,
                resultCode,
                data)
        { media -> mPictureRelay.accept(media) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Permission outcomes are passed straight to TakePictureUtil with this controller as the
        // target.
        TakePictureUtil.onRequestPermissionsResultForImageCapture(
                this,
                requestCode,
                permissions,
                grantResults)
    }

}
