/*
 * Renders the user's own plain-text messages in the message list. isForViewType accepts only a
 * user message with text content whose metadata marks it as own. onBindViewHolder passes the
 * previous item along so bind can decide on the header. bind then calls createOwnMessageContent
 * here to put a text view inside the card.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentText

class OwnTextMessageDelegateAdapter(viewType: Int): DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {
        if (item is Message.UserMessage) {
            // Both conditions must hold; a text message from someone else goes to another
            // delegate.
            return item.content is MessageContent.TextContent && item.md.isOwnMessage
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return OwnMessageTextViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageTextViewHolder) {
            holder.bind(item, prevItem)
        }
    }

    class OwnMessageTextViewHolder(parent: ViewGroup): OwnMessageViewHolder(parent) {

        override fun createOwnMessageContent(content: MessageContent): View {
            // The cast throws for any non-text content; isForViewType admits only text.
            content as MessageContent.TextContent

            val contentView = MessageContentText(itemView.context)
            contentView.bindContent(content)
            // The text width is capped at 70% of the screen: 1440 px gives 1008.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)

            return contentView
        }
    }
}
