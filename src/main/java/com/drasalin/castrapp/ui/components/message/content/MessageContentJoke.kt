/*
 * Displays the text of a joke message in a padded container inflated from its layout; bindContent
 * fills the text and setMaxWidth caps how wide it may grow before wrapping.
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

class MessageContentJoke : LinearLayout {

    private val mText : TextView

    @JvmOverloads
    constructor(context: Context?) : super(context)

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Runs for both constructors; mText must be assigned here because it is a non-null val used by
     * both setters.
     */
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_message_content_joke, this)

        mText = findViewById<View>(R.id.component_message_content_joke_text) as TextView

        setPadding(40,20,40,20)
    }

    fun bindContent(content: MessageContent.JokeContent) {
        mText.text = content.content
    }

    fun setMaxWidth(width : Int) {
        mText.maxWidth = width
    }

}
