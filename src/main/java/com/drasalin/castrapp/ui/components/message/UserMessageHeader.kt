/*
 * Fills a message header from a UserMessage: author name and color, role badge, send time,
 * content-type tag, alignment by ownership and an optional distance. renderOnlyMessageType
 * switches the same views to a tag-only form. setHeader never sets the author or tag visibility
 * back, so a header switched to the tag-only form keeps its author hidden.
 */
package com.drasalin.castrapp.ui.components.message

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserMessageHeader(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val mTextLayout: LinearLayout
    private val mAuthorView: TextView
    private val mDelimiterView: TextView
    private val mTagView: TextView
    private val mDistanceView: TextView
    private val mRoleView: TextView
    private val mTimeText: TextView

    init {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        inflater.inflate(R.layout.component_user_message_header, this)

        mTextLayout = findViewById(R.id.component_user_message_header_layout) as LinearLayout
        mAuthorView = findViewById(R.id.component_user_message_header_author) as TextView
        mDelimiterView = findViewById(R.id.component_user_message_header_delimiter) as TextView
        mTagView = findViewById(R.id.component_user_message_header_tag) as TextView
        mDistanceView = findViewById(R.id.component_user_message_header_distance) as TextView
        mRoleView = findViewById(R.id.component_user_message_header_role) as TextView
        mTimeText = findViewById(R.id.component_user_message_header_time) as TextView
    }

    /**
     * JvmOverloads adds a one-argument overload for Java callers, where distance is null.
     */
    @JvmOverloads
    fun setHeader(msg: Message.UserMessage, distance: String? = null) {
        with(msg) {

            val author = msg.author
            val content = msg.content

            // The blocked check comes first, so a blocked author whose content was removed still
            // shows the blocked-name string in gray.
            if(msg.md.isBlocked){
                mAuthorView.text = resources.getString(R.string.message_username_blocked, author.name)
                mAuthorView.setTextColor(resources.getColor(R.color.light_gray))
            } else if (msg.content is MessageContent.RemovedContent) {
                mAuthorView.text = author.name
                mAuthorView.setTextColor(resources.getColor(R.color.light_gray))
            } else {
                mAuthorView.text = author.name
                // Only this branch uses the user's own color. Both branches above use light gray.
                mAuthorView.setTextColor(ColorUtil.getUserColor(resources, author.color))
            }

            // Any role other than Admin or Moderator hides the badge, which also clears a badge
            // left from an earlier message.
            when (msg.author.role) {
                Role.Admin -> {
                    mRoleView.visibility = View.VISIBLE
                    mRoleView.text = resources.getString(R.string.user_role_admin)
                }
                Role.Moderator -> {
                    mRoleView.visibility = View.VISIBLE
                    mRoleView.text = resources.getString(R.string.user_role_mod)
                }
                else -> mRoleView.visibility = View.GONE
            }

            // createdAt is read as epoch milliseconds and shown as 24-hour time in the device's
            // default time zone. For example, a message sent at 14:05:30 shows 14:05.
            val dateFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)
            mTimeText.text = dateFormat.format(Date(msg.createdAt))

            // The delimiter is made visible first and hidden only by the else branch, so it shows
            // exactly when a tag is present.
            mDelimiterView.visibility = View.VISIBLE
            val tag: String = when (content) {
                is MessageContent.GameScoreContent -> {
                    resources.getString(R.string.magic_word_speedclick_name)
                }
                is MessageContent.JokeContent -> {
                    resources.getString(R.string.magic_word_joke_name)
                }
                is MessageContent.QuoteContent -> {
                    resources.getString(R.string.magic_word_quote_name)
                }
                is MessageContent.PositionContent -> {
                    resources.getString(R.string.magic_word_position_name)
                }
                else -> {
                    mDelimiterView.visibility = View.GONE
                    ""
                }
            }

            // toUpperCase uses the default locale. An empty tag stays empty.
            mTagView.text = tag.toUpperCase()

            // Own messages align the text to the right, and all others align it to the left.
            if (msg.md.isOwnMessage) {
                mTextLayout.gravity = Gravity.RIGHT or Gravity.END
            } else {
                mTextLayout.gravity = Gravity.LEFT or Gravity.START
            }

            // A null distance hides the view, which also removes a distance shown for an earlier
            // message.
            if (distance != null) {
                mDistanceView.text = distance
                mDistanceView.visibility = View.VISIBLE
            } else {
                mDistanceView.visibility = View.GONE
            }
        }
    }

    /**
     * Author, delimiter, distance and role are hidden and the tag is forced visible, so the type
     * tag is the only text left. Time visibility is not changed here.
     */
    fun renderOnlyMessageType() {
        mTextLayout.visibility = View.VISIBLE
        mAuthorView.visibility = View.GONE
        mDelimiterView.visibility = View.GONE
        mTagView.visibility = View.VISIBLE
        mDistanceView.visibility = View.GONE
        mRoleView.visibility = View.GONE
    }


}
