/*
 * Draws the current user's messages that carry embed content. isForViewType requires a UserMessage
 * with EmbedContent whose md.isOwnMessage is true. Binding goes through OwnMessageViewHolder's
 * bind with the previous item. The holder's createOwnMessageContent builds a MessageContentEmbed
 * view, fills it from the content and caps its width.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentEmbed

class OwnEmbedMessageDelegateAdapter(viewType: Int)
    : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message) = (item is Message.UserMessage
            && item.content is MessageContent.EmbedContent
            && item.md.isOwnMessage)


    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            OwnMessageEmbedViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageEmbedViewHolder) holder.bind(item, prevItem)
    }

    class OwnMessageEmbedViewHolder(parent: ViewGroup) : OwnMessageViewHolder(parent) {

        override fun createOwnMessageContent(content: MessageContent): View {
            (content as MessageContent.EmbedContent)

            val contentView = MessageContentEmbed(itemView.context)

            // The content is assumed to be EmbedContent because isForViewType only routes that
            // kind here; any other kind throws ClassCastException.
            contentView.bindContent(content as MessageContent.EmbedContent)

            // Caps the embed at 70% of the screen width, using integer math; for example, 720 px *
            // 70 / 100 = 504 px.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)
            return contentView
        }
    }
}
