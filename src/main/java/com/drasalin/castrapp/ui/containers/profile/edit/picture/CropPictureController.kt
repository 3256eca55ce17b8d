/*
 * Lets the user crop and rotate an image given by URI, then saves the crop as a JPEG and passes
 * its content URI to a validation screen. The caller supplies the image URI and a picture type in
 * the constructor bundle under the companion keys, and the channel type also needs a CID string
 * there. The image loads asynchronously when the view binds; the validate button's listener then
 * crops, writes the file, wraps it with the FileProvider and pushes the validation controller
 * chosen by the type.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.picture

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.TakePictureUtil
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.channel.settings.ValidateChannelPictureController
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CropPictureController : BaseController {

    /**
     * Keys and type values shared with callers; ChangePictureController fills KEY_PICTURE_URI and
     * sets KEY_PICTURE_TYPE to TYPE_PROFILE.
     */
    companion object {
        val KEY_PICTURE_URI = "CropPictureController.key.pictureUri"

        val KEY_PICTURE_TYPE = "CropPictureController.key.pictureType"

        val TYPE_PROFILE = "CropPictureController.type.profile"

        val TYPE_CHANNEL = "CropPictureController.type.channel"
    }

    private var mCropImageView: CropImageView? = null
    private var mCropValidate: Button? = null
    private var mCounterClockwiseButton: Button? = null
    private var mClockwiseButton: Button? = null

    constructor(args: Bundle) : super(args)

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Inflate the layout for this controller
        val view = inflater.inflate(R.layout.controller_profile_crop_picture, container, false)

        return view
    }

    override fun onBindView(view: View) {
        super .onBindView(view)

        mCropImageView = view.findViewById<View>(R.id.profile_change_picture_crop_imageview) as CropImageView
        mCropValidate = view.findViewById<View>(R.id.profile_change_picture_crop_validate) as Button

        mCounterClockwiseButton = view.findViewById<View>(R.id.profile_change_picture_rotate_counterclockwise) as Button
        mClockwiseButton = view.findViewById<View>(R.id.profile_change_picture_rotate_clockwise) as Button

        // The URI string is read from args each time the view is bound, so the crop view reloads
        // the source image after a rebind.
        val imageUri = Uri.parse(args.getString(KEY_PICTURE_URI))
        val pictureType = args.getString(KEY_PICTURE_TYPE)

        mCropImageView?.scaleType = CropImageView.ScaleType.FIT_CENTER
        mCropImageView?.setImageUriAsync(imageUri)

        mCropValidate?.setOnClickListener {
            // Asks the crop view for a 250 by 250 bitmap of the current selection, including any
            // rotations applied with the buttons below.
            var croppedMedia = mCropImageView!!.getCroppedImage(250, 250)

            val path = applicationContext?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // Names have second resolution, so two validations within one second reuse the same
            // file name; createNewFile then leaves the existing file and the stream below
            // overwrites it.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
            val imageFileName = "Drasalin_Temp_" + timeStamp
            val storageDir = File("$path/Drasalin")
            if (storageDir.exists()) {
                // Do nothing
            } else {
                storageDir.mkdirs()
            }
            var file = File(storageDir, "$imageFileName.jpg")
            file.createNewFile()

            try {
                val fOut = FileOutputStream(file)
                // Quality 100 is the least lossy JPEG setting; the stream is closed before the URI
                // is built so the file is complete when the next screen reads it.
                croppedMedia.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.close()


                // The file is exposed as a content URI through the provider authority held in
                // TakePictureUtil, so the next screen receives a URI string rather than a path.
                val photoURI = FileProvider.getUriForFile(
                        applicationContext,
                        TakePictureUtil.FileProviderPackageName,
                        file)

                var bundle = Bundle()

                when(pictureType) {
                    TYPE_PROFILE -> {
                        bundle.putString("ValidatePictureController.imageBytes", photoURI.toString())
                        router.pushController(RouterTransaction.with(ValidatePictureController(bundle))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler()))
                    }
                    TYPE_CHANNEL -> {
                        bundle.putString("ValidateChannelPictureController.image", photoURI.toString())
                        // The channel id comes from this controller's own args under CID, so a
                        // channel caller must put it there.
                        bundle.putString("ValidateChannelPictureController.cid", args.getString("CID"))


                        router.pushController(RouterTransaction.with(ValidateChannelPictureController(bundle))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler()))
                    }
                    else -> {

                    }
                }
            } catch (e: IOException) {
                Log.w("ExternalStorage", "Error writing $file", e)
            }
        }

        // Each press turns the image a quarter turn, and rotations accumulate in the crop view
        // until validation.
        mCounterClockwiseButton?.setOnClickListener { mCropImageView?.rotateImage(-90) }
        mClockwiseButton?.setOnClickListener { mCropImageView?.rotateImage(90) }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

}
