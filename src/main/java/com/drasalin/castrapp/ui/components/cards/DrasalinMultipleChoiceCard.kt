/*
 * Builds a card from a fixed layout that holds a title, an optional non-mandatory note and a
 * container, into which a second, configurable layout is inflated. Construction inflates the base
 * layout into the card, looks up its views, then reads the title, note, color and part layout from
 * the MultipleChoiceCard attributes. The part layout is inflated last. Its root is exposed through
 * inflatedLayout so that callers can reach the choice controls inside it.
 */
package com.drasalin.castrapp.ui.components.cards

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.drasalin.castrapp.R

class DrasalinMultipleChoiceCard(context: Context?, attrs: AttributeSet?) : CardView(context, attrs) {

    val title: TextView
    val nonMandatoryText: TextView
    val selectionContainer: RelativeLayout
    /**
     * Root of the part layout given by attribute index 3, or of part_channel_rules_rythm when that
     * attribute is unset.
     */
    val inflatedLayout: View

    init {
        preventCornerOverlap = false

        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaches the inflated views to this card, which lets the findViewById calls below find
        // them.
        inflater.inflate(R.layout.component_drasalin_multiple_choice, this)

        title = findViewById(R.id.drasalin_multiple_choice_title) as TextView
        nonMandatoryText = findViewById(R.id.drasalin_multiple_choice_non_mandatory_text) as TextView
        selectionContainer = findViewById(R.id.drasalin_multiple_choice_selection_container) as RelativeLayout

        val a = context!!.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MultipleChoiceCard,
                0, 0)
        // Styleable indices: 0 = title, 1 = non-mandatory text, 2 = color, 3 = part layout
        val titleText: String? = a.getString(0)
        val nonMandatoryString: String = a.getString(1) ?: ""
        val color: Int = a.getInt(2, resources.getColor(R.color.deep_orange))
        val drasalinPartId: Int = a.getResourceId(3, R.layout.part_channel_rules_rythm)

        title.setText(titleText)
        title.setTextColor(color)

        // A missing or empty note leaves the view's visibility as the layout defines it.
        if (nonMandatoryString != "") {
            nonMandatoryText.setVisibility(View.VISIBLE)
            nonMandatoryText.setText(nonMandatoryString)
        }

        a?.recycle()

        // Passing the container as parent with attachToRoot false gives the view layout params
        // from the container; addView then attaches it.
        inflatedLayout = inflater.inflate(drasalinPartId, selectionContainer, false)
        selectionContainer.addView(inflatedLayout)
    }
}
