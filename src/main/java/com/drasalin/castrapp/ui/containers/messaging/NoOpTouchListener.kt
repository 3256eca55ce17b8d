/*
 * Touch listener that consumes every touch by returning true, so the view's own touch handling
 * never runs.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.view.MotionEvent
import android.view.View

object NoOpTouchListener : View.OnTouchListener {

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean { return true }
}
