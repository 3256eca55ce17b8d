/*
 * Renders a link preview made of optional message text, a site row with icon and provider name,
 * then a title, a description and a thumbnail. bindContent decides each part's visibility from the
 * embed model and starts image loads through Glide. setMaxWidth caps the text widths and sizes the
 * thumbnail. Each part is either set or hidden on every bind, so a reused view does not show stale
 * values from an earlier message.
 */
package com.drasalin.castrapp.ui.components.message.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.DimensionConverter
import com.drasalin.castrapp.domain.model.message.MessageContent

class MessageContentEmbed : LinearLayout {

    private val mText: TextView
    private val mSiteLayout: LinearLayout
    private val mSiteIcon: ImageView
    private val mSiteName: TextView
    private val mEmbedTitle: TextView
    private val mEmbedDesc: TextView
    private val mEmbedThumbnail: ImageView

    @JvmOverloads
    constructor(context: Context?) : super(context)

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_message_content_embed, this)

        mText = findViewById<View>(R.id.component_message_content_embed_text) as TextView
        mSiteLayout =
            findViewById<View>(R.id.component_message_content_embed_site_layout) as LinearLayout
        mSiteIcon = findViewById<View>(R.id.component_message_content_embed_site_icon) as ImageView
        mSiteName = findViewById<View>(R.id.component_message_content_embed_site_name) as TextView
        mEmbedTitle = findViewById<View>(R.id.component_message_content_embed_title) as TextView
        mEmbedDesc = findViewById<View>(R.id.component_message_content_embed_desc) as TextView
        mEmbedThumbnail =
            findViewById<View>(R.id.component_message_content_embed_thumbnail) as ImageView

        setPadding(20, 10, 20, 10)
    }

    fun bindContent(content: MessageContent.EmbedContent) {
        // Embed text
        if (content.text != null && content.text!!.isNotEmpty()) {
            mText.text = content.text
            mText.visibility = View.VISIBLE
        } else {
            // The text is cleared as well as hidden, so no earlier message's text lingers in the
            // view.
            mText.text = ""
            mText.visibility = View.GONE
        }

        // Embed provider
        if (content.embed.provider?.name != null) {
            // Only the first letter is upper-cased, so a provider name like youtube becomes
            // Youtube.
            mSiteName.text = content.embed.provider!!.name!!.capitalize()
        } else {
            mSiteName.text = ""
        }

        // Embed favicon
        var iconUrl: String? = null
        // A favicon URL is used only when it ends in favicon.ico or favicon.png. Otherwise the
        // domain, if there is one, is looked up through Google's favicon service. For example,
        // with favicon a.com/x.gif and domain a.com, the service URL is chosen.
        if (content.embed.favicon != null
            && (
                content.embed.favicon!!.endsWith("favicon.ico")
                    || content.embed.favicon!!.endsWith("favicon.png")
                )
        ) {
            iconUrl = content.embed.favicon
        } else if (content.embed.domain != null) {
            iconUrl = "http://www.google.com/s2/favicons?domain=" + content.embed.domain
        }
        // This check comes last so it overrides either earlier choice whenever the provider name
        // equals soundcloud in any letter case.
        if (content.embed.provider != null && content.embed.provider!!.name != null && content.embed.provider!!.name!!.toLowerCase() == "soundcloud") {
            iconUrl = "http://www.google.com/s2/favicons?domain=soundcloud.com"
        }
        // If no URL is found, the icon is hidden.
        if (iconUrl != null) {
            mSiteIcon.visibility = View.VISIBLE
            // SOURCE caching keeps the original download on disk, so rebinding the same icon does
            // not have to fetch it again.
            Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .fitCenter()
                .into(mSiteIcon)
        } else {
            mSiteIcon.visibility = View.GONE
        }

        // Embed title
        if (content.embed.title != null) {
            mEmbedTitle.visibility = View.VISIBLE
            mEmbedTitle.text = content.embed.title
        } else {
            mEmbedTitle.visibility = View.GONE
        }
        // Embed description
        if (content.embed.description != null && content.embed.description != "undefined" && !content.embed.description!!.isBlank()) {
            mEmbedDesc.visibility = View.VISIBLE
            mEmbedDesc.text = content.embed.description
        } else {
            mEmbedDesc.visibility = View.GONE
        }
        // Embed thumbnail
        if (content.embed.thumbnail != null && content.embed.thumbnail!!.url != null) {
            mEmbedThumbnail.visibility = View.VISIBLE
            // The thumbnail is decoded as a bitmap and center-cropped to fill the view, with the
            // camera roll drawable shown until loading finishes.
            Glide.with(context)
                .load(content.embed.thumbnail!!.url)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .placeholder(R.drawable.svg_cameraroll_white)
                .into(mEmbedThumbnail)
        } else {
            mEmbedThumbnail.visibility = View.GONE
        }

    }

    fun setMaxWidth(width: Int) {
        mText.maxWidth = width

        // Title, description and thumbnail get 24dp less than the given width, converted to pixels
        // for this screen.
        mEmbedTitle.maxWidth = width - DimensionConverter.convertDpToPixel(24)
        mEmbedDesc.maxWidth = width - DimensionConverter.convertDpToPixel(24)
        mEmbedThumbnail.maxWidth = width - DimensionConverter.convertDpToPixel(24)
        val displayMetrics = context.resources.displayMetrics
        // The thumbnail's layout width does not depend on the given width and is set to 70% of the
        // screen's pixels, for example 756 on a 1080-pixel screen.
        val displayWidth = displayMetrics.widthPixels * 70 / 100
        mEmbedThumbnail.layoutParams.width = displayWidth
    }
}
