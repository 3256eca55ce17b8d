/*
 * Inflates its own layout into this LinearLayout as a message text bubble, shows a TextContent's
 * text through bindContent, and lets setMaxWidth cap how wide the text can grow.
 */
package com.drasalin.castrapp.ui.components.message.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.message.MessageContent

class MessageContentText: LinearLayout {

    private val mText: TextView

    /**
     * Both constructors inflate the same layout into this view and apply the same padding, so the
     * view comes out the same whichever one creates it.
     */
    constructor(context: Context?) : super(context) {
        (getContext()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_message_content_text, this)

        mText = findViewById(R.id.component_message_content_text_text) as TextView

        // setPadding takes pixels: 40 on the left and right, 20 on the top and bottom.
        setPadding(40,20,40,20)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        (getContext()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_message_content_text, this)

        mText = findViewById(R.id.component_message_content_text_text) as TextView

        setPadding(40,20,40,20)
    }

    fun bindContent(content: MessageContent.TextContent) {
        mText.text = content.text
    }

    fun setMaxWidth(width: Int) {
        mText.maxWidth = width
    }
}
