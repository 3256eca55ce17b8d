/*
 * Toolbar that crossfades between two layouts. The home layout has three icons that select pages 0
 * to 2 of a ViewPager, and the title layout has text and an optional back button. setPager
 * attaches one pager at a time through a shared page change listener, which slides the icons while
 * scrolling and highlights the icon of the selected page. unsetPager detaches it, and
 * setTitleLayout fades the title layout in.
 */
package com.drasalin.castrapp.ui.components.toolbar

import android.content.Context
import android.support.annotation.ColorInt
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bluelinelabs.conductor.Router
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.DrasalinAnimations

class DrasalinToolbar: Toolbar {

    private val mLayoutHome: FrameLayout
    private val mIconStart: ImageView
    private val mIconCenter: ImageView
    private val mIconEnd: ImageView

    private val mLayoutTitle: FrameLayout
    private val mIconBack: CardView
    private val mTitleText: TextView

    /**
     * Null before setPager and after unsetPager.
     */
    private var mPager: ViewPager? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_drasalin_toolbar, this)

        mLayoutHome = findViewById(R.id.component_toolbar_home_layout) as FrameLayout
        mIconStart = findViewById(R.id.component_toolbar_home_icon_start) as ImageView
        mIconCenter = findViewById(R.id.component_toolbar_home_icon_center) as ImageView
        mIconEnd = findViewById(R.id.component_toolbar_home_icon_end) as ImageView

        mLayoutTitle = findViewById(R.id.component_toolbar_title_layout) as FrameLayout
        mIconBack = findViewById(R.id.component_toolbar_title_back) as CardView
        mTitleText = findViewById(R.id.component_toolbar_title_text) as TextView
    }

    fun setPager(pager: ViewPager) {
        // The crossfade runs only when the home layout is hidden, so calling this while it is
        // shown does not restart the animation.
        if (mLayoutHome.visibility == View.GONE) {
            DrasalinAnimations.hideAlpha(mLayoutTitle, 250)
            DrasalinAnimations.showAlpha(mLayoutHome, 250)
        }
        // Detaching from the previous pager first keeps the listener on only one pager at a time.
        mPager?.removeOnPageChangeListener(mPageChangeListener)
        mPager = pager
        pager.addOnPageChangeListener(mPageChangeListener)
        // The listener reacts only to later changes, so it is called once here to color the icons
        // for the page already showing.
        mPageChangeListener.onPageSelected(pager.currentItem)

        // Each icon smooth-scrolls to its page (start 0, center 1, end 2). Nothing happens if that
        // page is already current or no pager is set.
        mIconStart.setOnClickListener {
            val currentItem = mPager?.currentItem
            if (currentItem != null && currentItem != 0) {
                mPager?.setCurrentItem(0, true)
            }
        }
        mIconCenter.setOnClickListener {
            val currentItem = mPager?.currentItem
            if (currentItem != null && currentItem != 1) {
                mPager?.setCurrentItem(1, true)
            }
        }
        mIconEnd.setOnClickListener {
            val currentItem = mPager?.currentItem
            if (currentItem != null && currentItem != 2) {
                mPager?.setCurrentItem(2, true)
            }
        }
    }

    /**
     * Stops listening and replaces the icon click handlers with empty ones, so taps do nothing.
     * The home layout stays visible.
     */
    fun unsetPager() {
        mPager?.removeOnPageChangeListener(mPageChangeListener)
        mPager = null
        mIconStart.setOnClickListener {  }
        mIconCenter.setOnClickListener {  }
        mIconEnd.setOnClickListener {  }
    }

    /**
     * With no color the title is white. With no router the back button is hidden; otherwise
     * tapping it calls router.handleBack().
     */
    fun setTitleLayout(title: String, @ColorInt color: Int? = null, router: Router? = null) {
        mTitleText.text = title
        if (mLayoutTitle.visibility == View.GONE) {
            DrasalinAnimations.hideAlpha(mLayoutHome, 250)
            DrasalinAnimations.showAlpha(mLayoutTitle, 250)
        }
        if (color != null) {
            mTitleText.setTextColor(color)
        } else {
            mTitleText.setTextColor(resources.getColor(R.color.white))
        }
        if (router != null) {
            mIconBack.visibility = View.VISIBLE
            mIconBack.setOnClickListener { router.handleBack() }
        } else {
            mIconBack.visibility = View.GONE
        }
    }

    private val mPageChangeListener: ViewPager.OnPageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Slide the icons together with the pager so the current page's icon moves to the center
            val globalOffset = (position + positionOffset - 1) * -1
            // All three icons get the same translation, so this difference stays the layout
            // spacing between start and center. Example: at page 0 with no offset, globalOffset is
            // 1 and every icon shifts one spacing right, putting the start icon where the center
            // was. At page 2 it is -1, and halfway from page 0 to page 1 it is 0.5.
            val distance = mIconCenter.x - mIconStart.x
            mIconStart.translationX = distance * globalOffset
            mIconCenter.translationX = distance * globalOffset
            mIconEnd.translationX = distance * globalOffset
        }

        override fun onPageSelected(position: Int) {
            // Position 0 colors the start icon and position 1 the center icon; any other position
            // colors the end icon. The other two icons get their white drawables.
            when (position) {
                0 -> {
                    mIconStart.setBackgroundResource(R.drawable.svg_profile_color)
                    mIconCenter.setBackgroundResource(R.drawable.svg_drasalin_white)
                    mIconEnd.setBackgroundResource(R.drawable.svg_messages_white)
                }
                1 -> {
                    mIconStart.setBackgroundResource(R.drawable.svg_profile_white)
                    mIconCenter.setBackgroundResource(R.drawable.svg_drasalin_color)
                    mIconEnd.setBackgroundResource(R.drawable.svg_messages_white)
                }
                else -> {
                    mIconStart.setBackgroundResource(R.drawable.svg_profile_white)
                    mIconCenter.setBackgroundResource(R.drawable.svg_drasalin_white)
                    mIconEnd.setBackgroundResource(R.drawable.svg_messages_color)
                }
            }
        }
    }
}
