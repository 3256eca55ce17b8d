/*
 * Draws the current user's messages that carry joke content. isForViewType requires a UserMessage
 * with JokeContent whose md.isOwnMessage is true. Binding goes through OwnMessageViewHolder's bind
 * with the previous item. The holder's createOwnMessageContent builds a MessageContentJoke view,
 * fills it from the content and caps its width.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentJoke

class OwnJokeMessageDelegateAdapter(viewType: Int)
    : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message) = (item is Message.UserMessage
            && item.content is MessageContent.JokeContent
            && item.md.isOwnMessage)


    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            OwnMessageJokeViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageJokeViewHolder) holder.bind(item, prevItem)
    }

    class OwnMessageJokeViewHolder(parent: ViewGroup) : OwnMessageViewHolder(parent) {

        override fun createOwnMessageContent(content: MessageContent): View {
            (content as MessageContent.JokeContent)

            val contentView = MessageContentJoke(itemView.context)

            // The cast depends on isForViewType having accepted only JokeContent; any other
            // content kind throws ClassCastException here.
            contentView.bindContent(content as MessageContent.JokeContent)

            // Caps the width at 70% of the screen, rounding down; for example, 1080 px gives 756
            // px.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)
            return contentView
        }
    }
}
