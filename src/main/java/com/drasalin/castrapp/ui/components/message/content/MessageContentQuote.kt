/*
 * Renders a quoted message as two text rows, the quote and its author, inflated from its own
 * layout. bindContent copies both strings from the content model, and setMaxWidth applies the same
 * pixel limit to both rows so they wrap at one width.
 */
package com.drasalin.castrapp.ui.components.message.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.message.MessageContent

class MessageContentQuote : LinearLayout {

    private val mText : TextView
    private val mAuthor : TextView

    @JvmOverloads
    constructor(context: Context?) : super(context)

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_message_content_quote, this)

        mText = findViewById<View>(R.id.component_message_content_quote_text) as TextView
        mAuthor = findViewById<View>(R.id.component_message_content_quote_author) as TextView

        // Padding is in raw pixels: 40 on the left and right, 20 on the top and bottom.
        setPadding(40,20,40,20)
    }

    fun bindContent(content: MessageContent.QuoteContent) {
        mText.text = content.content
        mAuthor.text = content.author
    }

    fun setMaxWidth(width : Int) {
        mText.maxWidth = width
        mAuthor.maxWidth = width
    }

}
