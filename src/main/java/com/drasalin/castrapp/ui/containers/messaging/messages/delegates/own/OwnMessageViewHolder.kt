/*
 * Lays out one message sent by the user: a header, a colored card, the upload status or a progress
 * bar, and a love count. bind must run on every reuse of the holder. It recolors the views with
 * the author's color and decides whether to show the header by looking at the previous message. It
 * maps the send status to the status text and the progress bar, then rebuilds the card's content
 * through the subclass hook createOwnMessageContent. setLove hides the count when it is null or
 * zero.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.DrasalinMessageCard
import com.drasalin.castrapp.ui.components.message.UserMessageHeader
import com.drasalin.castrapp.ui.containers.messaging.messages.MessageClickRelay

/**
 * Generic view holder for rendering a message that has been sent by the user
 */
abstract class OwnMessageViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(parent.inflate(R.layout.item_message_own)) {

    // Header
    private val mHeader = itemView.findViewById<View>(R.id.item_message_own_header) as UserMessageHeader

    // Content
    protected val mCard = itemView.findViewById<View>(
        R.id.item_message_own_card) as DrasalinMessageCard

    // Others
    protected val mLoveLayout = itemView.findViewById<View>(R.id.item_message_own_love_layout) as LinearLayout
    private val mLoveIcon = itemView.findViewById<View>(R.id.item_message_own_love_icon) as ImageView
    private val mLoveText = itemView.findViewById<View>(R.id.item_message_own_love_value) as TextView
    private val mStatus = itemView.findViewById<View>(R.id.item_message_own_status) as TextView
    private val mProgress = itemView.findViewById<View>(R.id.item_message_own_progress) as ProgressBar

    /**
     * Subclasses return the view for the message body; bind calls this last and adds the returned
     * view to the emptied card.
     */
    abstract fun createOwnMessageContent(content: MessageContent): View

    fun bind(msg: Message, prev: Message?) {
        // Throws ClassCastException for anything other than a UserMessage; each delegate's
        // isForViewType admits only user messages.
        msg as Message.UserMessage

        // This one color tints the progress bar, the love icon and text, and the card background.
        val color = ColorUtil.getUserColor(itemView.resources, msg.author.color)
        mProgress.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // A message whose previous message has the same author normally drops the header, so a run
        // of messages shows it only once.
        if ((prev is Message.UserMessage) && (prev.author.id == msg.author.id)) {
            mHeader.visibility = View.GONE

            // javaClass compares the concrete content subtype, so text that follows a quote from
            // the same author counts as a change.
            if (prev.content.javaClass != msg.content.javaClass) {
                mHeader.setHeader(msg)
                mHeader.visibility = View.VISIBLE

                // On a type change, only jokes and quotes keep a header, reduced to the message
                // type; every other type hides it again.
                when (msg.content) {
                    is MessageContent.JokeContent -> mHeader.renderOnlyMessageType()
                    is MessageContent.QuoteContent -> mHeader.renderOnlyMessageType()
                    else -> mHeader.visibility = View.GONE
                }
            }
        } else {
            mHeader.setHeader(msg)
            mHeader.visibility = View.VISIBLE
        }

        // Status
        when (msg.md.status) {
            is OngoingStatus.Error -> {
                mStatus.setText(R.string.own_message_status_error)
                mStatus.visibility = View.VISIBLE
                mProgress.visibility = View.GONE
            }
            is OngoingStatus.Ongoing -> {
                mStatus.setText(R.string.own_message_status_ongoing)
                mStatus.visibility = View.VISIBLE
                mProgress.visibility = View.GONE
            }
            is OngoingStatus.Uploading -> {
                // Example: a progress of 42.6 rounds to 43, both for the hidden status text and
                // for the bar.
                val progress = (msg.md.status as OngoingStatus.Uploading).progress
                mStatus.text = itemView.resources.getString(R.string.own_message_status_uploading, Math.round(progress))
                mStatus.visibility = View.GONE

                Math.round(progress).toInt().let {
                    // Setting max and progress to 0 before the real values means both change on
                    // every bind, even when the new progress equals the value left on a recycled
                    // holder.
                    mProgress.max = 0
                    mProgress.progress = 0
                    mProgress.max = 100
                    mProgress.progress = it
                    mProgress.visibility = View.VISIBLE
                }
            }
            is OngoingStatus.Uploaded -> {
                mStatus.setText(R.string.own_message_status_uploaded)
                mStatus.visibility = View.GONE

                // Uploaded shows a full bar, 100 of 100, in place of the status text.
                mProgress.max = 0
                mProgress.progress = 0
                mProgress.max = 100
                mProgress.progress = 100
                mProgress.visibility = View.VISIBLE
            }
            is OngoingStatus.Sent -> {
                mStatus.setText(R.string.own_message_status_sent)
                mStatus.visibility = View.VISIBLE
                mProgress.visibility = View.GONE
            }
            else -> {
                // Any other status shows neither the text nor the bar.
                mStatus.visibility = View.GONE
                mProgress.visibility = View.GONE
            }
        }


        // Card
        mCard.drasalinCardTouchListener = {
            MessageClickRelay.get().send(msg)
        }

        // Love
        mLoveIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        mLoveText.setTextColor(color)
        // bind never passes animate, so the count appears at once at full scale.
        setLove(msg.md.love)

        // Content
        mCard.setCardBackgroundColor(color)
        // A recycled holder still carries the previous message's content view; clearing the card
        // first leaves exactly one content view in it.
        mCard.removeAllViews()
        mCard.addView(createOwnMessageContent(msg.content))
    }

    /**
     * Null or zero hides the whole love row; any other value, negative ones included, is shown as
     * its decimal text.
     */
    private fun setLove(love: Long?, animate: Boolean = false) {
        if (love == null) {
            mLoveLayout.visibility = View.GONE
        } else {
            if (love == 0L) {
                mLoveLayout.visibility = View.GONE
            } else {
                mLoveLayout.visibility = View.VISIBLE
                mLoveText.text = love.toString()

                if (animate) {
                    // Starting at scale 0 makes the icon grow to full size over 250 ms.
                    mLoveIcon.scaleX = 0f
                    mLoveIcon.scaleY = 0f
                    mLoveIcon.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(250)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                // Sets the final scale to 1 once the animation ends.
                                mLoveIcon.scaleX = 1f
                                mLoveIcon.scaleY = 1f
                            }
                        })
                }
            }
        }
    }
}
