/*
 * Starts a camera capture or gallery pick through a controller and turns the returned image into a
 * Media object carrying its height, width and byte count. For the camera, onCameraClick gates
 * capture on the write-storage permission. handleTakePictureFromCamera then creates an empty JPEG,
 * keeps its FileProvider URI both in mSavedPicture and in shared preferences, and starts the
 * camera. onTakePictureActivityResult must later receive the activity result; it reloads the URI
 * from preferences when the field is null, decodes the image with Glide, copies captures to the
 * public Pictures folder and hands the Media to the callback.
 */
package com.drasalin.castrapp.commons.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.media.MediaMetadata
import com.drasalin.castrapp.ui.base.BaseController
import com.orhanobut.logger.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TakePictureUtil {

    /**
     * The two request codes must differ, because onTakePictureActivityResult tells the gallery
     * flow from the camera flow only by comparing against them.
     */
    val REQUEST_CODE_PICK_IMAGE = 1
    val REQUEST_CODE_CAPTURE_IMAGE = 2
    /**
     * This authority string is what FileProvider.getUriForFile resolves against when the capture
     * URI is built.
     */
    val FileProviderPackageName = "com.drasalin.castrapp.fileprovider"
    private val PREFS_NAME = "take_picture"
    /**
     * Preference key under which the pending capture URI outlives the in-memory field.
     */
    private val PREF_SAVED_PICTURE = "saved_picture_uri"

    // region Public Lifecycle


    private var mSavedPicture: Uri? = null

    fun onCameraClick(controller: BaseController) {
        PermissionUtil.handleWithPermission(controller,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            handleTakePictureFromCamera(controller)
        }
    }

    fun onLibraryClick(controller: BaseController) {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The chooser's result comes back through onTakePictureActivityResult with
        // REQUEST_CODE_PICK_IMAGE.
        controller.startActivityForResult(Intent.createChooser(intent,
                "Select Picture"), REQUEST_CODE_PICK_IMAGE)
    }

    fun onTakePictureActivityResult(controller: BaseController,
                                    requestCode: Int,
                                    resultCode: Int,
                                    data: Intent?,
                                    callback: (media: Media) -> Unit) {
        // Cancelled or failed results fall through silently and the callback is never invoked.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                // With null data the URI is null and the Glide load has nothing to deliver.
                val selectedImageUri = data?.data
                try {
                    // The bitmap is decoded only to measure it, so disk caching is off. byteCount
                    // is the decoded in-memory size, not the file size: at 4 bytes per pixel, a
                    // 4000x3000 image reports 48,000,000.
                    Glide.with(controller.applicationContext)
                            .load(selectedImageUri)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap,
                                                             glideAnimation: GlideAnimation<in Bitmap>) {
                                    // Runs asynchronously once Glide finishes, so the callback
                                    // fires after this method has already returned, and not at all
                                    // if decoding fails.
                                    callback(Media(selectedImageUri.toString(), MediaMetadata(MediaUtil.image,
                                            resource.height,
                                            resource.width,
                                            resource.byteCount.toLong())))
                                }
                            })
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
                try {
                    // Falls back to the URI persisted by handleTakePictureFromCamera when the
                    // field is null.
                    if (mSavedPicture == null) mSavedPicture = restoreSavedPicture(controller.applicationContext)
                    Glide.with(controller.applicationContext)
                            .load(mSavedPicture as Uri)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap,
                                                             glideAnimation: GlideAnimation<in Bitmap>) {

                                    // save a copy to the public pictures folder
                                    addToPublicPictures(controller.activity, resource)

                                    // hand the captured picture to the caller
                                    callback(Media(mSavedPicture!!.toString(), MediaMetadata(MediaUtil.image,
                                            resource.height,
                                            resource.width,
                                            resource.byteCount.toLong())))
                                    // The field is cleared only after the callback has read it,
                                    // since the callback builds the Media from it.
                                    mSavedPicture = null

                                }
                            })

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    // endregion

    // region Layer Specific
    fun onRequestPermissionsResultForImageCapture(controller: BaseController,
                                                  requestCode: Int,
                                                  permissions: Array<out String>,
                                                  grantResults: IntArray) {
        when (requestCode) {
            PermissionUtil.PERMISSION_REQUEST_WRITE_EXT_STORAGE -> {
                // An empty grantResults means the request was interrupted, and only the first
                // entry is checked because a single permission is requested here.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleTakePictureFromCamera(controller)
                }
            }
        }
    }

    fun handleTakePictureFromCamera(controller: BaseController) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no activity able to handle the capture intent, nothing happens and no result will
        // arrive.
        if (takePictureIntent.resolveActivity(controller.applicationContext?.packageManager) != null) {

            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile(controller.applicationContext)
            } catch (ex: IOException) {
                // On failure photoFile stays null, so the camera is not started.
                Logger.e("Error occured while creating the file. " + ex.toString())
            }

            if (photoFile != null) {

                // Passing this URI as EXTRA_OUTPUT makes the camera write the full image into the
                // file instead of returning a thumbnail.
                val photoURI = FileProvider.getUriForFile(controller.applicationContext,
                        FileProviderPackageName,
                        photoFile)

                mSavedPicture = photoURI
                // commit writes synchronously, so the URI is stored before the camera activity
                // starts.
                controller.applicationContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        ?.edit()?.putString(PREF_SAVED_PICTURE, photoURI.toString())?.commit()

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                controller.startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_IMAGE)
            }
        }
    }

    // endregion

    // region Private Methods

    private fun restoreSavedPicture(context: Context?): Uri? {
        // A null context or an absent key both yield null.
        val saved = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getString(PREF_SAVED_PICTURE, null)
        return if (saved != null) Uri.parse(saved) else null
    }

    /**
     * The name has one-second resolution, so two captures within the same second map to one file;
     * createNewFile then returns false and the existing file is reused.
     */
    @Throws(IOException::class)
    private fun createImageFile(context: Context?): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
        val imageFileName = "Drasalin_$timeStamp"

        val imageFolder = File("${context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/Drasalin")

        if (!imageFolder.exists()) {
            // The result of mkdirs is ignored; a failure surfaces as an IOException from
            // createNewFile.
            imageFolder.mkdirs()
        }

        val image = File(imageFolder, "$imageFileName.jpg")
        image.createNewFile()

        return image
    }

    /**
     * The image is re-encoded from the decoded bitmap at JPEG quality 100 rather than copied byte
     * for byte. It is written to the shared public Pictures directory, which relies on the write
     * permission requested in onCameraClick.
     */
    fun addToPublicPictures(activity: Activity?, bmp: Bitmap) {

        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
        val imageFileName = "Drasalin_$timeStamp.jpg"

        val file = File(path, imageFileName)
        try {
            // Make sure the Pictures directory exists.
            path.mkdirs()
            file.createNewFile()

            val os = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os)

            os.close()

            // The scan broadcast asks the media scanner to index the new file so gallery apps list
            // it; with a null activity no broadcast is sent.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(file)
            mediaScanIntent.data = contentUri
            activity?.sendBroadcast(mediaScanIntent)
        } catch (e: IOException) {
            // Write errors are logged and swallowed, so the caller's callback still runs with the
            // captured image.
            Log.w("ExternalStorage", "Error writing $file", e)
        }
    }

    // endregion
}
