/*
 * Glide listener for a GIF loaded from an Int model. Once the resource is ready, it shows the
 * dancer image and hides the progress bar.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class DancerGlideListener(
    private val dancerView: ImageView,
    private val progress: ProgressBar
) : RequestListener<Int, GifDrawable> {

    override fun onException(error: Exception?, model: Int?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
        // Returning false leaves the failure to Glide's default handling, and the progress bar
        // stays as it is.
        return false
    }

    override fun onResourceReady(resource: GifDrawable?, model: Int?, target: Target<GifDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
        dancerView.visibility = View.VISIBLE
        progress.visibility = View.GONE
        // Returning false lets Glide still put the GIF on the target.
        return false
    }
}
