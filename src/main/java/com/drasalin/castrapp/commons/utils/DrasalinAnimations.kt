/*
 * Shows, hides and resizes views with short animations. The fades and slides use the view's
 * property animator and set the final visibility only when the animation ends. The expand,
 * collapse and padding helpers run a custom Animation that rewrites layout height or padding on
 * every frame. Each show or hide helper does nothing when the view already has its target
 * visibility, so repeated calls do not restart the animation.
 */
package com.drasalin.castrapp.commons.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

object DrasalinAnimations {
    val DEFAULT_ANIM_DURATION: Long = 200

    val SH_ANIM_DURATION: Long = 100

    val LG_ANIM_DURATION: Long = 400

    val DEFAULT_ANIM_DELAY: Long = 150

    /**
     * Slides the view back to translation 0, which undoes the offset left by hideRight or
     * hideLeft. setListener(null) drops the listener that a hide call left on the view's shared
     * animator.
     */
    fun show(v: View) {
        if (v.visibility != View.VISIBLE) {
            v.visibility = View.VISIBLE

            v.animate()
                    .translationX(0f)
                    .setDuration(DEFAULT_ANIM_DURATION)
                    .setListener(null)
                    .start()
        }
    }

    fun showAlpha(v: View, duration: Long = DEFAULT_ANIM_DURATION) {
        if (v.visibility != View.VISIBLE) {
            // A faded-out view keeps alpha 0 after hideAlpha, so alpha must be reset before the
            // view is made visible again.
            v.alpha = 0f
            v.visibility = View.VISIBLE
            v.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            v.visibility = View.VISIBLE
                        }
                    })
                    .start()
        }
    }

    fun hideAlpha(v: View, duration: Long = DEFAULT_ANIM_DURATION) {
        // The view stays visible while it fades and becomes GONE only in onAnimationEnd.
        if (v.visibility != View.GONE) {
            v.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            v.visibility = View.GONE
                        }
                    })
                    .start()
        }
    }

    fun hideRight(v: View) {
        if (v.visibility != View.GONE) {
            // Moves the view right by its own width. If the view has not been laid out, its width
            // is 0, so it does not move and just turns GONE after the duration.
            v.animate()
                    .translationX(v.width.toFloat())
                    .setDuration(DEFAULT_ANIM_DURATION)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            v.visibility = View.GONE
                        }
                    })
                    .start()
        }
    }

    fun hideLeft(v: View) {
        if (v.visibility != View.GONE) {
            // Mirror of hideRight: a width of 300 moves the view to translationX -300.
            v.animate()
                    .translationX(v.width.toFloat() * -1)
                    .setDuration(DEFAULT_ANIM_DURATION)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            v.visibility = View.GONE
                        }
                    })
                    .start()
        }
    }

    fun expand(v: View, startOffset: Long = 0) {
        if (v.visibility != View.VISIBLE) {
            // Measures against the parent's width exactly when the parent has been laid out, and
            // otherwise without limit. Height is left unconstrained so that the natural full
            // height is found.
            val parentWidth = (v.parent as? View)?.width ?: 0
            v.measure(View.MeasureSpec.makeMeasureSpec(parentWidth,
                    if (parentWidth > 0) View.MeasureSpec.EXACTLY else View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            val targetHeight = v.measuredHeight
            // The height starts at 1 before the view becomes visible, so the first frame shows
            // almost nothing.
            v.layoutParams.height = 1
            v.visibility = View.VISIBLE

            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // With targetHeight 300, the height is 150 at time 0.5. The last frame
                    // switches to WRAP_CONTENT, so later content changes can still resize the
                    // view.
                    v.layoutParams.height = if (interpolatedTime == 1f)
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    else
                        (targetHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            animation.duration = DEFAULT_ANIM_DURATION
            animation.startOffset = startOffset

            v.startAnimation(animation)
        }
    }

    fun collapse(v: View, startOffset: Long = 0) {
        if (v.visibility != View.GONE) {
            // Uses the height from the last measure pass. A view that has never been measured
            // reports 0 and collapses instantly.
            val initialHeight = v.measuredHeight

            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {

                    if (interpolatedTime == 1f) {
                        v.visibility = View.GONE
                    } else {
                        // With initialHeight 300, the height is 225 at time 0.25. The last frame
                        // only sets GONE, so layoutParams.height keeps its last reduced value.
                        v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                        v.requestLayout()
                    }
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            animation.duration = DEFAULT_ANIM_DURATION
            animation.startOffset = startOffset

            v.startAnimation(animation)
        }
    }

    /**
     * Runs even when the padding already matches the targets. Each frame is computed from the
     * captured starting values rather than the current padding, so the steps do not add up.
     */
    fun animatePadding(v: View, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
        val initialPaddingLeft = v.paddingLeft
        val initialPaddingTop = v.paddingTop
        val initialPaddingRight = v.paddingRight
        val initialPaddingBottom = v.paddingBottom

        // Going from a left padding of 8 to 24 gives a delta of 16, so the left padding is 16 at
        // time 0.5.
        val deltaLeft = paddingLeft - v.paddingLeft
        val deltaTop = paddingTop - v.paddingTop
        val deltaRight = paddingRight - v.paddingRight
        val deltaBottom = paddingBottom - v.paddingBottom

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                v.setPadding(initialPaddingLeft + (deltaLeft * interpolatedTime).toInt(),
                        initialPaddingTop + (deltaTop * interpolatedTime).toInt(),
                        initialPaddingRight + (deltaRight * interpolatedTime).toInt(),
                        initialPaddingBottom + (deltaBottom * interpolatedTime).toInt())
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        animation.duration = DEFAULT_ANIM_DURATION
        v.startAnimation(animation)
    }
}
