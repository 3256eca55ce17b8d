/*
 * Avatar view holding a colored rounded-corner placeholder and a circular image, of which
 * setPicture shows exactly one: the image loaded from a URI string, or the placeholder in the
 * given color when the string is null. setColor recolors the placeholder without hiding a loaded
 * image.
 */
package com.drasalin.castrapp.ui.components

import android.content.Context
import android.net.Uri
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.DimensionConverter
import com.drasalin.castrapp.ui.components.layout.RoundedCornerLayout

import de.hdodenhof.circleimageview.CircleImageView

class DrasalinProfilePic(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {

  private val mCardView : RoundedCornerLayout
  private val mImageView : CircleImageView

  /**
   * Inflating into this makes the layout's children its own; the casts below throw if an id is
   * missing or has another view type.
   */
  init {
    (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_drasalin_profile_pic, this)
    mCardView = findViewById(R.id.component_drasalin_profile_pic_card_view) as RoundedCornerLayout
    mImageView = findViewById(R.id.component_drasalin_profile_pic_image_view) as CircleImageView

    attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width")?.let {
      DimensionConverter.stringToDimension(it, resources.displayMetrics)
    }
  }

  fun setPicture(picture: String?, @ColorInt color: Int) {
    if (picture == null) {
      mCardView.visibility = View.VISIBLE
      mImageView.visibility = View.GONE
      mCardView.setBackgroundColor(color)
    } else {
      mCardView.visibility = View.GONE
      mImageView.visibility = View.VISIBLE
      // The string is parsed as a Uri and decoded as a bitmap, with the source data kept in
      // Glide's disk cache.
      Glide.with(context).load(Uri.parse(picture)).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView)
    }
  }

  fun setColor(@ColorInt color: Int) {
    // While a picture is showing, the card stays hidden and only its color changes.
    if (mImageView.visibility != View.VISIBLE) mCardView.visibility = View.VISIBLE
    mCardView.setBackgroundColor(color)
  }

}
