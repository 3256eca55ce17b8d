package com.drasalin.castrapp.ui.components.layout

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Layout that keeps itself and its children inside rounded corners: the radius is half the
 * shorter side, so a square layout shows as a circle (the coloured placeholder of a profile
 * picture).
 */
class RoundedCornerLayout(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {

  init {
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, Math.min(view.width, view.height) / 2f)
      }
    }
    clipToOutline = true
  }
}
