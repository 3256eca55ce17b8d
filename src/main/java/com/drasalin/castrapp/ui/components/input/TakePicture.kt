/*
 * Compound picture picker view that inflates its own layout, then exposes a preview image, a
 * remove button, and camera and library buttons. Callers pass the chosen Media to
 * setPicturePreview, which draws it with Glide and keeps it for getMedia. The preview and button
 * rows are toggled through animated visibility setters. Button clicks reach callers as plain
 * callbacks, or as an RxView click Observable for removal.
 */
package com.drasalin.castrapp.ui.components.input

import android.content.Context
import android.content.res.ColorStateList
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.DrasalinAnimations
import com.drasalin.castrapp.commons.utils.DimensionConverter
import com.drasalin.castrapp.domain.model.media.Media
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable

class TakePicture(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val mPreviewLayout: LinearLayout
    private val mPicturePreviewCard: CardView
    private val mPicturePreview: ImageView
    private val mRemovePicture: FloatingActionButton
    private val mTakePictureButtonsLayout: LinearLayout
    private val mTakePictureFromCamera: FloatingActionButton
    private val mTakePictureFromLibrary: FloatingActionButton

    /**
     * Holds the last value passed to setPicturePreview, including null, and getMedia returns it
     * unchanged.
     */
    private var currentMedia: Media? = null

    /**
     * Holds the last requested state of the button row, so repeated calls with the same value skip
     * the animation. It starts false, so an initial hide request does nothing.
     */
    private var mIsButtonLayoutVisible: Boolean = false

    init {

        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflating with this view as the root attaches the layout's children to it, and the
        // lookups below depend on that.
        inflater.inflate(R.layout.component_take_picture, this)

        mPreviewLayout = findViewById(R.id.component_take_picture_preview_layout) as LinearLayout
        mPicturePreviewCard = findViewById(R.id.component_take_picture_preview_card) as CardView
        mPicturePreview = findViewById(R.id.component_take_picture_preview) as ImageView
        mRemovePicture = findViewById(R.id.component_take_picture_remove) as FloatingActionButton
        mTakePictureButtonsLayout = findViewById(R.id.component_take_picture_buttons_layout) as LinearLayout
        mTakePictureFromCamera = findViewById(R.id.component_take_picture_from_camera) as FloatingActionButton
        mTakePictureFromLibrary = findViewById(R.id.component_take_picture_from_library) as FloatingActionButton

    }

    /**
     * Both the plain background and the tint list are set, so both camera and library buttons take
     * the color.
     */
    fun setComponentColor(color: Int) {
        mTakePictureFromCamera.setBackgroundColor(color)
        mTakePictureFromLibrary.setBackgroundColor(color)
        mTakePictureFromCamera.backgroundTintList = ColorStateList.valueOf(color)
        mTakePictureFromLibrary.backgroundTintList = ColorStateList.valueOf(color)
    }

    fun setPicturePreview(media: Media?) {
        if (media != null) {
            Glide.with(this.context)
                    .load(media.uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(mPicturePreview)
        } else {
            // A null media clears the preview instead of leaving the previous image in place.
            mPicturePreview.setImageURI(null)
        }
        currentMedia = media
    }

    fun setPreviewLayoutVisible(isVisible: Boolean) {
        if (isVisible) DrasalinAnimations.show(mPreviewLayout)
        else DrasalinAnimations.hideLeft(mPreviewLayout)
    }

    fun setPicturesButtonsVisible(isVisible: Boolean) {
        if (isVisible != mIsButtonLayoutVisible) {
            mIsButtonLayoutVisible = isVisible
            if (isVisible) {
                // Start off-screen so the show animation slides the buttons in
                if (mTakePictureButtonsLayout.x == 0f) mTakePictureButtonsLayout.x = DimensionConverter.convertDpToPixel(200).toFloat()
                DrasalinAnimations.show(mTakePictureButtonsLayout)
            } else {
                DrasalinAnimations.hideRight(mTakePictureButtonsLayout)
            }
        }
    }

    fun disableCamera() {
        // Nothing in this view enables the camera button again, so it stays disabled for the life
        // of the view.
        mTakePictureFromCamera.isEnabled = false
    }

    fun getMedia(): Media? {
        return currentMedia
    }

    fun getRemovePictureClicks(): Observable<Any> {
        // Emits once for every click on the remove button while subscribed.
        return RxView.clicks(mRemovePicture)
    }

    fun setCameraListener(func: () -> Unit) {
        // Each call replaces the previous listener, so only the latest func runs on click. The
        // library button follows the same rule.
        mTakePictureFromCamera.setOnClickListener { func() }
    }

    fun setLibraryListener(func: () -> Unit) {
        mTakePictureFromLibrary.setOnClickListener { func() }
    }

}
