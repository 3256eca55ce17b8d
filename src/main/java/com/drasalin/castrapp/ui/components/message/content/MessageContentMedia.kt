/*
 * Shows a media message as an image sized from the display width and the media's aspect ratio,
 * with an optional caption stacked below it. bindContent toggles the caption and then hands the
 * media to setMedia. setMedia sizes the image view and leaves the loading to MediaUtil, either
 * cropping into the computed box or fitting freely.
 */
package com.drasalin.castrapp.ui.components.message.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.MediaUtil
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.MessageContent

class MessageContentMedia : LinearLayout {

    val mImageView : ImageView
    val mTextView : TextView

    @JvmOverloads
    constructor(context: Context?) : super(context)

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_message_content_media, this)

        mImageView = findViewById<View>(R.id.component_message_content_media_image) as ImageView
        mTextView = findViewById<View>(R.id.component_message_content_media_text) as TextView
        // Only the caption gets padding here; the container and the image get none.
        mTextView.setPadding(40, 20, 40, 20)

        orientation = VERTICAL
    }

    fun bindContent(content: MessageContent.MediaContent, ignoreWidthConstraint : Boolean = false) {
        if(content.text != null) {
            mTextView.visibility = View.VISIBLE
            mTextView.text = content.text
        } else {
            mTextView.visibility = View.GONE
        }

        setMedia(content.media, ignoreWidthConstraint)
    }

    fun setMaxWidth(width : Int) {
        mTextView.maxWidth = width
    }

    private fun setMedia(media : Media, ignoreWidthConstraint: Boolean) {
        // This is width over height as a double, so 1920x1080 gives about 1.78. A zero height
        // gives Infinity, which counts as landscape. When both are zero the result is NaN, which
        // fails both tests and falls through to square.
        val mediaSizeRatio = media.md.width * 1.0 / media.md.height * 1.0

        val displayMetrics = context.resources.displayMetrics
        // The box width is 60% of the screen's pixels. On a 1080-pixel screen that gives 648, so
        // the heights are 432 for landscape, 972 for portrait and 648 for square.
        val displayWidth = displayMetrics.widthPixels * 60 / 100
        val displayHeight : Int
        if(mediaSizeRatio > 1.1) {
            // Landscape media
            displayHeight = (displayWidth * 2.0 / 3.0).toInt()
        } else if(mediaSizeRatio < 0.9) {
            // Portrait media
            displayHeight = (displayWidth * 3.0 / 2.0).toInt()
        } else {
            // Almost square media
            displayHeight = displayWidth
        }
        mImageView.layoutParams.width = displayWidth
        mImageView.layoutParams.height = displayHeight

        mImageView.visibility = View.VISIBLE

        if(!ignoreWidthConstraint) {
            MediaUtil.cropMediaInto(context, media, mImageView, displayWidth, displayHeight)
        } else {
            MediaUtil.fitMediaInto(context, media, mImageView)
        }

        // With ignoreWidthConstraint set, the caption keeps its own width instead of matching the
        // image box.
        if(!ignoreWidthConstraint) {
            mTextView.layoutParams.width = displayWidth
        }
    }

}
