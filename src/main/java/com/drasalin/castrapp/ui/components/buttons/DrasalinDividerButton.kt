/*
 * Flat, clickable row button showing a tinted icon and a text between optional top and bottom
 * divider lines. Its look is read once from the DrasalinDividerButton styleable attributes at
 * construction; after that the text and icon tint can be changed through the setters.
 */
package com.drasalin.castrapp.ui.components.buttons

import android.content.Context
import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.drasalin.castrapp.R

class DrasalinDividerButton(context: Context?, attrs: AttributeSet?) : CardView(context, attrs) {

    private val imageView : ImageView
    private val textView : TextView
    private val dividerTop: View
    private val dividerBottom: View

    init {
        (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_drasalin_button_divider, this)
        // The card is drawn flat, square and transparent, so only the inflated row and its
        // dividers show.
        preventCornerOverlap = false
        cardElevation = 0f
        radius = 0f
        setCardBackgroundColor(resources.getColor(R.color.transparent))
        isClickable = true

        imageView = findViewById(R.id.component_drasalin_button_divider_image) as ImageView
        textView = findViewById(R.id.component_drasalin_button_divider_text) as TextView
        dividerTop = findViewById(R.id.component_drasalin_button_divider_top) as View
        dividerBottom = findViewById(R.id.component_drasalin_button_divider_bottom) as View

        // attribute indices: 0 text, 1 image, 2 image color, 3 hide top border, 4 hide bottom border
        var a = context?.theme?.obtainStyledAttributes(attrs, R.styleable.DrasalinDividerButton, 0, 0)
        // Defaults when an attribute or the whole array is missing: empty text, the white svg
        // icon, white tint, and both dividers shown.
        val buttonText = a?.getString(0) ?: ""
        val imageSrc = a?.getDrawable(1) ?: resources.getDrawable(R.drawable.svg_drasalin_white)
        val imageColor = a?.getColor(2, resources.getColor(R.color.white)) ?: resources.getColor(R.color.white)
        val disableBorderTop = a?.getBoolean(3, false) ?: false
        val disableBorderBottom = a?.getBoolean(4, false) ?: false
        // The array is released right after reading, so no value can be read from it later.
        a?.recycle()

        textView.text = buttonText
        imageView.setImageDrawable(imageSrc)
        // SRC_IN keeps the icon's shape and fills its pixels with the tint color.
        imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN)

        // GONE takes a divider out of layout, so hiding one also removes its height.
        dividerTop.visibility = if(disableBorderTop) View.GONE else View.VISIBLE
        dividerBottom.visibility = if(disableBorderBottom) View.GONE else View.VISIBLE
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setIconColor(@ColorInt color: Int) {
        // Does nothing when the image has no drawable.
        imageView.drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

}
