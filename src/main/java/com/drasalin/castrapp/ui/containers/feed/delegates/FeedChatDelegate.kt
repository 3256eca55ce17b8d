/*
 * Binds chat entries of the feed into recycled card views. isForViewType claims only ChatFeed
 * items, onCreateViewHolder inflates the chat layout, and onBindViewHolder passes each item to the
 * holder's bind. bind fills in the partner's name, colour and picture plus a one-line preview of
 * the last message. It also wires the card and the remove button so that each sends the bound item
 * to its own relay.
 */
package com.drasalin.castrapp.ui.containers.feed.delegates

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.containers.feed.relays.FeedChatRemoveRelay
import com.drasalin.castrapp.ui.containers.feed.relays.FeedItemClickRelay

class FeedChatDelegate(viewType: Int) : DelegateAdapter<FeedItem>(viewType) {
    override fun isForViewType(item: FeedItem): Boolean = item is FeedItem.ChatFeed

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = FeedChatViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: FeedItem, prevItem: FeedItem?) {
        // Holders of any other type are ignored, so nothing is bound to them.
        if (holder is FeedChatViewHolder) {
            holder.bind(item)
        }
    }


    /**
     * Looks up all six views once at construction; the casts throw if the inflated layout holds
     * other view types at these ids.
     */
    class FeedChatViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view.inflate(R.layout.item_feed_chat)) {
        private val mCard = itemView.findViewById<View>(R.id.item_feed_message_card) as CardView
        private val mRemoveButton = itemView.findViewById<View>(R.id.item_feed_chat_remove_button) as CardView
        private val mRemoveButtonIcon = itemView.findViewById<View>(R.id.item_feed_chat_remove_button_icon) as ImageView
        private val mUsernameTextView = itemView.findViewById<View>(R.id.item_feed_message_username) as TextView
        private val mProfilePic = itemView.findViewById<View>(R.id.item_feed_message_profile_pic) as DrasalinProfilePic
        private val mContent = itemView.findViewById<View>(R.id.item_feed_message_content) as TextView

        fun bind(item: FeedItem) {
            // Throws ClassCastException unless the item is a ChatFeed, so bind relies on getting
            // only the items isForViewType claims.
            val feed = item as FeedItem.ChatFeed

            // Listeners are set again on every bind, so a recycled holder reports the item it
            // currently shows rather than an earlier one.
            mCard.setOnClickListener {
                FeedItemClickRelay.get().send(item)
            }

            mRemoveButton.setOnClickListener { FeedChatRemoveRelay.get().send(item) }

            // Only the first non-null of text, media, jokeId and quoteId is shown. If lastMsg is
            // null, or all four are null, mContent is left empty.
            mContent.text = null
            if (feed.lastMsg != null) {
                if (feed.lastMsg?.text != null) {
                    // Text written by the chat partner is shown as is; any other author, e.g.
                    // authorId 7 against partner id 3, gets the text wrapped by the
                    // feed_chat_own_message format.
                    if (feed.chat.with.id == feed.lastMsg?.authorId) {
                        mContent.text = feed.lastMsg?.text
                    } else {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_own_message, feed.lastMsg?.text)
                    }

                } else if (feed.lastMsg?.media != null) {
                    // The media, joke and quote branches follow the same author rule, choosing the
                    // _post string for the partner's messages and the _own string otherwise,
                    // without showing any of the content itself.
                    if (feed.chat.with.id == feed.lastMsg?.authorId) {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_photo_post)
                    } else {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_photo_own)
                    }
                } else if (feed.lastMsg?.jokeId != null) {
                    if (feed.chat.with.id == feed.lastMsg?.authorId) {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_joke_post)
                    } else {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_joke_own)
                    }
                } else if (feed.lastMsg?.quoteId != null) {
                    if (feed.chat.with.id == feed.lastMsg?.authorId) {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_quote_post)
                    } else {
                        mContent.text = itemView.resources.getString(R.string.feed_chat_quote_own)
                    }
                }
            }

            mUsernameTextView.text = feed.chat.with.name
            // The same user colour is computed again below for the profile picture, so the name
            // and the picture share one tint.
            mUsernameTextView.setTextColor(ColorUtil.getUserColor(itemView.resources, feed.chat.with.color))

            // The uri is null when the partner has no picture, and setPicture then gets null along
            // with the colour.
            mProfilePic.setPicture(feed.chat.with.picture?.uri,
                    ColorUtil.getUserColor(itemView.resources, feed.chat.with.color))
        }
    }
}
