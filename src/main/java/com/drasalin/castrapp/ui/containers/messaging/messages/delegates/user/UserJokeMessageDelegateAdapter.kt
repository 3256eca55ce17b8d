/*
 * Renders another user's message whose content is JokeContent. isForViewType routes such items
 * here, onBindViewHolder forwards the item and the previous item to bind, and recycling or
 * detaching calls unbind. createUserMessageContent builds a MessageContentJoke, binds the content
 * to it and limits its width to a share of the display.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageContent.JokeContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentJoke

class UserJokeMessageDelegateAdapter(viewType: Int) : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {

        if (item is UserMessage) {
            // Returns false when isOwnMessage is true, so this delegate never handles the current
            // user's jokes.
            return item.content is JokeContent && !item.md.isOwnMessage
        }

        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return UserMessageJokeViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {

        if (holder is UserMessageJokeViewHolder) {

            // prevItem is nullable and is forwarded to bind unchanged; holders of any other class
            // are ignored.
            holder.bind(item, prevItem)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageJokeViewHolder) {

            holder.unbind()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageJokeViewHolder) {

            holder.unbind()
        }
    }

    class UserMessageJokeViewHolder(parent: ViewGroup) : UserMessageViewHolder(parent) {

        override fun createUserMessageContent(content: MessageContent): View {

            // This cast throws ClassCastException for any other content type, so only items that
            // pass isForViewType should reach this holder.
            content as JokeContent

            val view = MessageContentJoke(itemView.context)
            view.bindContent(content)
            // Integer arithmetic: the width in pixels times MAX_WIDTH_PERCENT, divided by 100.
            view.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)

            return view
        }
    }
}
