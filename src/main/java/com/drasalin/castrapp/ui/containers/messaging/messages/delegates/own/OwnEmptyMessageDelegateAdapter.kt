/*
 * Draws the current user's messages whose content is MessageContent.Empty. isForViewType requires
 * a UserMessage with that content and md.isOwnMessage. Binding goes through OwnMessageViewHolder's
 * bind with the previous item. The holder's createOwnMessageContent ignores the content and
 * returns a plain TextView holding a fixed placeholder string in black.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent

class OwnEmptyMessageDelegateAdapter(viewType: Int)
    : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message) = (item is Message.UserMessage
            && item.content is MessageContent.Empty
            && item.md.isOwnMessage)


    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            OwnMessageEmptyViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageEmptyViewHolder) holder.bind(item, prevItem)
    }

    class OwnMessageEmptyViewHolder(parent: ViewGroup) : OwnMessageViewHolder(parent) {

        override fun createOwnMessageContent(content: MessageContent): View {
            // A new TextView is built on each call, so each call returns a fresh view rather than
            // reusing one.
            val contentView = TextView(itemView.context)
            contentView.setText(R.string.messaging_message_empty)
            contentView.setTextColor(Color.BLACK)

            // Applies the same 70% screen-width cap as the other own-message content views; for
            // example, 1440 px gives 1008 px.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)
            return contentView
        }
    }
}
