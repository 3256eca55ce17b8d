/*
 * Shows a single line of explanatory text inside a padded container inflated from its own layout;
 * callers set the text and cap its width after construction.
 */
package com.drasalin.castrapp.ui.components.message.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R

class MessageContentDisabled : LinearLayout {

    private val mText: TextView

    @JvmOverloads
    constructor(context: Context?) : super(context)

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Runs for both constructors, so the layout is inflated and mText found before either setter
     * can be called; the padding values are raw pixels.
     */
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_message_content_disabled, this)

        mText = findViewById<View>(R.id.component_message_content_disabled_text) as TextView

        setPadding(40, 20, 40, 20)
    }

    fun setDisabledText(text: String) {
        mText.text = text
    }

    fun setMaxWidth(width: Int) {
        mText.maxWidth = width
    }

}
