/*
 * Provides a card that stacks an optional header, made of a title and a description, above any
 * children given to it, and greys out the title when the form is disabled. Construction builds a
 * vertical body layout whose first child is a hidden header layout, then reads the title,
 * description and color from the DrasalinFormCard attributes. Every later addView, including
 * children inflated from XML, is redirected into the body layout, so those children appear below
 * the header. setTitle and setDescription create their text views on first use and reveal the
 * header. setFormEnabled passes the enabled flag down and switches the title color between the
 * stored color and the disabled color.
 */
package com.drasalin.castrapp.ui.components.cards

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R

class DrasalinFormCard(context: Context?, attrs: AttributeSet?) : CardView(context, attrs) {

    /**
     * Created only when setTitle is first called; while it is null, setColor and setFormEnabled
     * skip the title.
     */
    private var mTitleView: TextView? = null
    private var mDescView: TextView? = null

    /**
     * Body of the card and the CardView's only direct child; it holds the header first and every
     * other added view after it.
     */
    private val mCardLayout: LinearLayout = LinearLayout(context)
    private val mHeadLayout: LinearLayout = LinearLayout(context)

    /**
     * Title color read from the color attribute; setFormEnabled(true) restores this value, and
     * setColor never changes it.
     */
    private var mColor : Int = 0

    init {
        preventCornerOverlap = false

        mCardLayout.orientation = LinearLayout.VERTICAL
        // The spacer is drawn only between adjacent children, not before the first or after the
        // last.
        mCardLayout.dividerDrawable = resources.getDrawable(R.drawable.spacer_medium)
        mCardLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        addView(mCardLayout)

        mHeadLayout.orientation = LinearLayout.VERTICAL
        mHeadLayout.dividerDrawable = resources.getDrawable(R.drawable.spacer_medium)
        mHeadLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // Stays hidden until setTitle or setDescription adds a view, so a card without a header
        // takes no header space.
        mHeadLayout.visibility = View.GONE
        mCardLayout.addView(mHeadLayout)

        setCardBackgroundColor(resources.getColor(R.color.colorPrimary))

        val padding = resources.getDimensionPixelSize(R.dimen.margin_default)


        setContentPadding(padding, padding, padding, padding)

        val a = context!!.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DrasalinFormCard,
                0, 0)

        // Styleable indices: 0 = title, 1 = description, 2 = color
        val title: String? = a.getString(0)
        val description: String? = a.getString(1)
        // Falls back to the drasalin color when the attribute is absent.
        mColor = a.getColor(2, resources.getColor(R.color.drasalin))
        a?.recycle()

        title?.let {
            setTitle(it)
        }

        description?.let {
            setDescription(it)
        }

        // Runs after setTitle so that the title view exists; with no title this call does nothing.
        setColor(mColor)
    }

    /**
     * The other addView overloads and the layout inflater all end up in this overload, so XML and
     * code-added children go into mCardLayout after the header (index -1 appends). Only
     * mCardLayout itself goes to the CardView, and the addView call in init relies on that.
     */
    override fun addView(child : View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child == mCardLayout) {
            super.addView(child, index, params)
        } else {
            mCardLayout.addView(child, index, params)
        }
    }

    fun setTitle(title: String) {
        // Inserting at index 0 keeps the title above the description even when setDescription ran
        // first.
        if (mTitleView == null) {
            val v : TextView = TextView(context)
            v.isAllCaps = true
            v.setTypeface(null, Typeface.BOLD);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            mHeadLayout.addView(v, 0)
            mTitleView = v
            mHeadLayout.visibility = View.VISIBLE
        }
        mTitleView?.let {
            it.text = title
        }
    }

    fun setDescription(description: String) {
        // Appended to the header, so it follows the title whenever a title exists.
        if (mDescView == null) {
            val v : TextView = TextView(context)
            v.setTypeface(null, Typeface.ITALIC);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            v.setTextColor(resources.getColor(R.color.light_gray))
            mHeadLayout.addView(v)
            mDescView = v
            mHeadLayout.visibility = View.VISIBLE
        }
        mDescView?.let {
            it.text = description
        }
    }

    /**
     * Only the title is recolored; the description keeps its light gray.
     */
    fun setColor(color: Int) {
        mTitleView?.let {
            it.setTextColor(color)
        }
    }

    /**
     * The enabled flag goes to the card, to both header text views and to each direct child of
     * mCardLayout; views nested deeper are not reached by the loop below.
     */
    fun setFormEnabled(enabled: Boolean) {
        isEnabled = enabled
        mTitleView?.let {
            it.isEnabled = enabled
        }
        mDescView?.let {
            it.isEnabled = enabled
        }
        if (enabled) {
            setColor(mColor)
        } else {
            setColor(resources.getColor(R.color.disabled))
        }
        // mCardLayout always contains mHeadLayout, so this loop runs at least once.
        for (i in 0..mCardLayout.childCount-1) {
            mCardLayout.getChildAt(i).isEnabled = enabled
        }
        mCardLayout.isEnabled = enabled
    }
}
