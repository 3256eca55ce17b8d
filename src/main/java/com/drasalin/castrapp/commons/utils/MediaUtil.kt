/*
 * Loads images through Glide. One path decodes a media item into a small JPEG thumbnail in the
 * cache directory and emits it as a new Media through an RxJava Single. Two other paths load a
 * media item straight into an ImageView, using the GIF decoder when the metadata type equals the
 * gif string and the bitmap decoder otherwise. The MIME constants serve as type tags for that
 * check and as the type recorded for thumbnails.
 */
package com.drasalin.castrapp.commons.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.media.MediaMetadata

import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.io.File
import java.io.FileOutputStream

object MediaUtil {

    val image = "image/*"

    val jpeg = "image/jpeg"

    val png = "image/png"

    val gif = "image/gif"

    /**
     * Nothing is emitted until Glide calls back. On success the method writes the file and emits
     * the new Media. On a load failure it emits an error, falling back to a generic exception when
     * Glide supplies none.
     */
    fun createLowResThumbnail(context: Context, media: Media): Single<Media> {
        return Single.create { singleEmitter: SingleEmitter<Media> ->
            val tbFile = File.createTempFile("tmp_tb", ".jpeg", context.cacheDir)
            val ratio = media.md.width.toDouble() / media.md.height.toDouble()
            // Thumbnail width is 5% of the source width, capped at 200, and height keeps the
            // aspect ratio. So 3000x2000 gives 150x100, while 6000x4000 gives 300, which is capped
            // to 200 with a height of 133.
            val tbWidth = Math.min((media.md.width.toDouble() * 0.05).toDouble(), 200.toDouble()).toInt()
            val tbHeight = (tbWidth / ratio).toInt()
            Glide.with(context)
                    .load(Uri.parse(media.uri))
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(object : SimpleTarget<Bitmap>(tbWidth, tbHeight){
                        override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                            // JPEG quality 20 keeps the file small, and use closes the stream even
                            // if compression throws.
                            FileOutputStream(tbFile).use { resource.compress(Bitmap.CompressFormat.JPEG, 20, it) }
                            val tbUri = Uri.fromFile(tbFile).toString()
                            // The recorded size is the decoded bitmap's in-memory byte count, not
                            // the size of the written file.
                            val tbMeta = MediaMetadata(jpeg, tbHeight, tbWidth, resource.byteCount.toLong())
                            val lowMedia = Media(tbUri, tbMeta)
                            singleEmitter.onSuccess(lowMedia)
                        }

                        override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                            singleEmitter.onError(e ?: Exception("Failed to load image"))
                        }
                    })
        }
    }

    fun cropMediaInto(context: Context, media: Media, view: ImageView, displayWidth: Int, displayHeight: Int) {
        if(media.md.type == gif){
            Glide.with(context)
                    .load(media.uri)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .placeholder(R.drawable.svg_cameraroll_white)
                    .override(displayWidth, displayHeight)
                    .into(view)
        } else {
            Glide.with(context)
                    .load(media.uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .placeholder(R.drawable.svg_cameraroll_white)
                    .override(displayWidth, displayHeight)
                    .into(view)
        }
    }

    /**
     * Unlike cropMediaInto, no override or placeholder is set, and fitCenter scales the whole
     * image to fit inside the view.
     */
    fun fitMediaInto(context: Context, media: Media, view: ImageView) {
        if(media.md.type == gif){
            Glide.with(context)
                    .load(media.uri)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(view)
        } else {
            Glide.with(context)
                    .load(media.uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(view)
        }
    }
}
