/*
 * Renders the user's own quote messages in the message list. isForViewType accepts only a user
 * message whose content is a quote and whose metadata marks it as own. The view holder reuses the
 * shared own-message layout. bind fills in the header, status and love count, then calls
 * createOwnMessageContent here to put a quote view inside the card.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentQuote

class OwnQuoteMessageDelegateAdapter(viewType: Int): DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {
        // Non-user messages, other content types and quotes from other users all return false.
        return if (item is Message.UserMessage) {
            item.content is MessageContent.QuoteContent && item.md.isOwnMessage
        } else {
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return OwnMessageQuoteViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageQuoteViewHolder) {
            holder.bind(item, prevItem)
        }
    }

    class OwnMessageQuoteViewHolder(parent: ViewGroup): OwnMessageViewHolder(parent) {

        override fun createOwnMessageContent(content: MessageContent): View {
            // The cast throws for any non-quote content; isForViewType lets only quote content
            // reach here.
            content as MessageContent.QuoteContent

            val contentView = MessageContentQuote(itemView.context)
            contentView.bindContent(content)
            // Limits the quote to 70% of the screen width: 720 px gives 720 * 70 / 100 = 504.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)

            return contentView
        }
    }
}
