/*
 * Renders one incoming user message as a list row: a header and profile picture whose visibility
 * depends on the previous message, a card tinted with the author's color, and a love counter. bind
 * expects a Message.UserMessage and, on each call, clears the card and adds a body that the
 * subclass builds in createUserMessageContent. On each call it also replaces both card listeners.
 * When the message can be loved, holding the card raises the shown count once every 500 ms.
 * Releasing it sends the message and the added amount to MessageLoveRelay.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.message.DrasalinMessageCard
import com.drasalin.castrapp.ui.components.message.UserMessageHeader
import com.drasalin.castrapp.ui.components.message.content.MessageContentDisabled
import com.drasalin.castrapp.ui.containers.messaging.messages.MessageClickRelay
import com.drasalin.castrapp.ui.containers.messaging.messages.MessageLoveRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

abstract class UserMessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_message_user)) {

    /**
     * Percentage of the screen width that subclasses use as the maximum width of their content
     * view.
     */
    protected val MAX_WIDTH_PERCENT = 60

    private val mHeader = itemView.findViewById(R.id.item_message_user_header) as UserMessageHeader
    protected val mProfilePic = itemView.findViewById(R.id.item_message_user_profile) as DrasalinProfilePic

    protected val mCard = itemView.findViewById(R.id.item_message_user_card) as DrasalinMessageCard
    protected val mLoveLayout = itemView.findViewById(R.id.item_message_user_love_layout) as LinearLayout
    private val mLoveIcon = itemView.findViewById(R.id.item_message_user_love_icon) as ImageView
    private val mLoveText = itemView.findViewById(R.id.item_message_user_love_value) as TextView


    abstract fun createUserMessageContent(content: MessageContent): View


    fun bind(msg: Message, prev: Message?) {
        // Casting here means that any other Message subtype throws a ClassCastException, so the
        // delegate adapters must route only UserMessage items to this holder.
        msg as Message.UserMessage

        val authorColor = ColorUtil.getUserColor(
                itemView.resources,
                msg.author.color
        )

        val prevSameAuthor =
                prev != null &&
                prev is Message.UserMessage &&
                prev.author.id == msg.author.id

        // This compares the runtime classes of the two contents. Two TextContent messages in a row
        // count as the same type, whatever their text.
        val prevSameType =
                prev != null &&
                prev is Message.UserMessage &&
                prev.content.javaClass == msg.content.javaClass

        // In a run from one author, the picture is INVISIBLE rather than GONE, so it still takes
        // its space in the layout. The header comes back only when the content class changes, and
        // then only for jokes and quotes.
        if(prevSameAuthor) {
            mHeader.visibility = View.GONE
            mProfilePic.visibility = View.INVISIBLE

            if (!prevSameType) {
                // The header is filled first and then switched to its type-only rendering.
                mHeader.setHeader(msg)
                mHeader.visibility = View.VISIBLE

                when(msg.content) {
                    is MessageContent.JokeContent ->
                        mHeader.renderOnlyMessageType()

                    is MessageContent.QuoteContent ->
                        mHeader.renderOnlyMessageType()

                    else ->
                        mHeader.visibility = View.GONE
                }
            }
        } else {
            mHeader.setHeader(msg)
            mHeader.visibility = View.VISIBLE

            // An author without a picture passes a null uri together with the author color.
            mProfilePic.setPicture(
                    msg.author.picture?.uri,
                    authorColor
            )
            mProfilePic.visibility = View.VISIBLE
        }


        // Setup card and actions
        mCard.drasalinCardTouchListener = {
            MessageClickRelay.get().send(msg)
        }

        // Only text, media, embed and game-score content can be loved, and only while not blocked.
        // A quote or joke never shows the counter.
        val isLoveable =
                when(msg.content) {
                    is MessageContent.TextContent -> !msg.md.isBlocked
                    is MessageContent.MediaContent -> !msg.md.isBlocked
                    is MessageContent.EmbedContent -> !msg.md.isBlocked
                    is MessageContent.GameScoreContent -> !msg.md.isBlocked

                    else -> false
                }

        // The context must also be a channel or a chatroom, so both checks together decide which
        // press handler is installed.
        val isLoveableContext =
                when(msg.context) {
                    is MessagingContext.Channel -> true

                    is MessagingContext.Chatroom -> true

                    else -> false
                }

        if(isLoveable && isLoveableContext) {
            // Shows the stored count; a null or zero count hides the layout.
            setLove(msg.md.love)

            mCard.drasalinCardPressListener = object : DrasalinMessageCard.OnPressHandler {
                // A new handler is created on each bind, so this count belongs to one message and
                // one press.
                private var currentAddingLove = 0L

                private var pressDisposable: Disposable? = null

                override fun onPress() {
                    // The first tick comes at 0 ms, so the count rises at once. Holding for 1.2 s
                    // gives ticks at 0, 500 and 1000 ms, so 3 is added. Ticks run on the
                    // computation scheduler and move to the main thread before touching views.
                    pressDisposable =
                            Observable
                                    .interval(0, 500, TimeUnit.MILLISECONDS, Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        // Pre-increment makes the first tick show stored + 1.
                                        // msg.md.love is never changed, so each tick works out the
                                        // total again from the stored value.
                                        setLove(
                                                (msg.md.love ?: 0L) + ++currentAddingLove,
                                                true
                                        )
                                    }
                }

                override fun onStop() {
                    // The pair is sent before the reset, so receivers get the total for this
                    // press. It is sent even when that total is 0.
                    MessageLoveRelay.get().send(msg to currentAddingLove)

                    pressDisposable?.dispose()
                    pressDisposable = null

                    // Resetting makes the next press start again from the stored count.
                    currentAddingLove = 0
                }
            }
        } else {
            setLove(null)

            // A no-op handler replaces any loving handler left from an earlier bind of this
            // recycled holder.
            mCard.drasalinCardPressListener = object : DrasalinMessageCard.OnPressHandler {
                override fun onPress() = Unit

                override fun onStop() = Unit
            }
        }

        mLoveIcon.setColorFilter(authorColor, PorterDuff.Mode.SRC_IN)
        mLoveText.setTextColor(authorColor)

        mCard.setCardBackgroundColor(authorColor)
        mCard.removeAllViews()


        // Blocked messages, unless already removed, get a primary-colored card, no love layout and
        // a placeholder in place of the content. This runs after setLove, so it overrides the
        // visibility set there.
        if(msg.md.isBlocked && msg.content !is MessageContent.RemovedContent) {
            mCard.setCardBackgroundColor(itemView.resources.getColor(R.color.colorPrimary))
            mLoveLayout.visibility = View.GONE
            mProfilePic.setPicture(null, itemView.resources.getColor(R.color.colorPrimary))
            val blockedMessage = MessageContentDisabled(itemView.context)
            mCard.addView(blockedMessage)
        } else {
            mCard.addView(
                    createUserMessageContent(msg.content))
        }
    }

    /**
     * Does nothing; a running press interval stays owned by its handler until onStop.
     */
    fun unbind() = Unit

    /**
     * private methods
     */
    private fun setLove(love: Long?, animate: Boolean = false) {
        // Null and zero both hide the counter. For example, setLove(5, true) shows "5" and scales
        // the icon from 0 to 1 over 250 ms.
        if(love == null) {
            mLoveLayout.visibility = View.GONE
        } else if(love != 0L) {
            mLoveLayout.visibility = View.VISIBLE
            mLoveText.text = love.toString()

            if(animate) {
                // Each animated tick restarts the icon at zero scale, so every increment pulses.
                mLoveIcon.scaleX = 0f
                mLoveIcon.scaleY = 0f
                mLoveIcon.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(250)
                        .setListener(object : AnimatorListenerAdapter() {
                            // Leaves the icon at full scale once the animation ends.
                            override fun onAnimationEnd(animation: Animator?) {
                                mLoveIcon.scaleX = 1f
                                mLoveIcon.scaleY = 1f
                            }
                        })
            }
        } else {
            mLoveLayout.visibility = View.GONE
        }
    }
}
