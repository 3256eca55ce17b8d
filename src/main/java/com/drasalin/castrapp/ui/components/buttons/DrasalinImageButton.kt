/*
 * Raised, rounded card button showing an icon and a text. It is configured at construction from
 * the DrasalinImageButton styleable attributes and can be changed later through setters for the
 * text, text color, icon and icon tint.
 */
package com.drasalin.castrapp.ui.components.buttons

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.drasalin.castrapp.R

class DrasalinImageButton(context: Context?, attrs: AttributeSet?) : CardView(context, attrs) {

  private val imageView : ImageView
  private val textView : TextView

  init {
    (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_drasalin_button_image, this)
    preventCornerOverlap = false
    // Elevation and radius are given in pixels, so they look smaller on denser screens.
    cardElevation = 2f
    radius = 10f

    imageView = findViewById(R.id.drasalin_image_button_image) as ImageView
    textView = findViewById(R.id.drasalin_image_button_text) as TextView

    // attribute indices: 0 text, 1 image, 2 background color, 3 background color defined
    val a = context?.theme?.obtainStyledAttributes(attrs, R.styleable.DrasalinImageButton, 0, 0)
    val text = a?.getString(0) ?: ""
    val image = a?.getDrawable(1) ?: resources.getDrawable(R.drawable.svg_drasalin_white)
    // Index 2 is read as a raw int, falling back to the resource id of the default background
    // color.
    val bgColor = a?.getInt(2, R.color.drasalin_background) ?: R.color.drasalin_background
    val isBgColorDefined = a?.getBoolean(3, false) ?: false
    a?.recycle()

    textView.text = text
    imageView.setImageDrawable(image)

    // With the flag set, that int is used as the color itself; otherwise it is resolved as a color
    // resource. For example, with neither attribute given, the card gets the drasalin_background
    // color.
    if (isBgColorDefined) setCardBackgroundColor(bgColor) else setCardBackgroundColor(resources.getColor(bgColor))
  }

  fun setText(text: String) {
    textView.text = text
  }

  fun setTextColor(@ColorInt color: Int) {
    textView.setTextColor(color)
  }

  fun setIcon(drawable: Drawable) {
    imageView.setImageDrawable(drawable)
  }

  fun setIconColor(@ColorInt color: Int) {
    imageView.drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
  }

}
