/*
 * Card that turns raw touch events into either a tap or a long press. A touch down schedules a
 * runnable on a Handler. Lifting before 600 ms cancels the runnable and fires
 * drasalinCardTouchListener. Holding past 600 ms calls onPress, then onStop follows on lift or
 * cancel. isPressing links the delayed start to the later stop.
 */
package com.drasalin.castrapp.ui.components.message

import android.content.Context
import android.os.Handler
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A Card for channel where you can choose between a longPress event and a regular shortPress
 */
class DrasalinMessageCard(context: Context?, attrs: AttributeSet?) : CardView(context, attrs) {

    private val pressDelay = 600L

    private var isPressing = false

    /**
     * Handler() binds to the Looper of the thread that creates the view, so the long-press
     * runnable runs on that thread.
     */
    private val touchHandler = Handler()

    private val mLongPressed = Runnable {
        startPressing()
    }

    var drasalinCardPressListener: OnPressHandler? = null

    var drasalinCardTouchListener: (() -> Unit)? = null

    init {
        radius = 20f
        preventCornerOverlap = false

        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touchBegin()
                MotionEvent.ACTION_UP -> touchEnd()
                // Movement is ignored, so sliding a finger neither cancels a pending long press
                // nor turns it into a tap.
                MotionEvent.ACTION_MOVE -> {
                }
                MotionEvent.ACTION_CANCEL -> touchCancel()
                else -> touchCancel()
            }
            // Returning true consumes every event, so the card's own touch and click handling
            // never receives them.
            true
        }
    }

    private fun touchBegin() {
        addTouchHandler(mLongPressed, pressDelay)
    }

    private fun touchEnd() {
        removeTouchHandler(mLongPressed)
        if (isPressing) {
            stopPressing()
        } else {
            drasalinCardTouchListener?.invoke()
        }
    }

    private fun touchCancel() {
        removeTouchHandler(mLongPressed)
        if (isPressing) {
            stopPressing()
        }
    }

    private fun addTouchHandler(delayedAction: Runnable, delay: Long) {
        touchHandler.postDelayed(delayedAction, delay)
    }

    private fun removeTouchHandler(delayedAction: Runnable) {
        touchHandler.removeCallbacks(delayedAction)
    }

    private fun startPressing() {
        isPressing = true
        drasalinCardPressListener?.onPress()
    }

    private fun stopPressing() {
        isPressing = false
        drasalinCardPressListener?.onStop()
    }

    interface OnPressHandler {

        fun onPress()

        fun onStop()

    }

}
