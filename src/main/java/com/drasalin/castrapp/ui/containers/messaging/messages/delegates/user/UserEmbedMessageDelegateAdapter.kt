/*
 * Renders another user's message whose content is EmbedContent. isForViewType routes such items
 * here, onBindViewHolder forwards the item and its predecessor to bind, and recycling or detaching
 * calls unbind. The holder overrides createUserMessageContent to build a MessageContentEmbed, fill
 * it from the content and cap its width at MAX_WIDTH_PERCENT of the display width.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageContent.EmbedContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentEmbed

class UserEmbedMessageDelegateAdapter(viewType: Int) : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {

        if (item is UserMessage) {
            return item.content is EmbedContent && !item.md.isOwnMessage
        }

        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return UserMessageEmbedViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {

        if (holder is UserMessageEmbedViewHolder) {

            holder.bind(item, prevItem)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageEmbedViewHolder) {

            holder.unbind()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageEmbedViewHolder) {

            holder.unbind()
        }
    }

    class UserMessageEmbedViewHolder(parent: ViewGroup) : UserMessageViewHolder(parent) {

        override fun createUserMessageContent(content: MessageContent): View {

            // This cast throws ClassCastException for any other content type, so only items that
            // pass isForViewType should reach this holder.
            content as EmbedContent

            val view = MessageContentEmbed(itemView.context)
            view.bindContent(content)
            // Multiplying before dividing keeps integer precision. On a 1080-pixel display with a
            // percent of 75, this gives 81000 / 100 = 810 pixels, while dividing first would give
            // 0 for any percent below 100.
            view.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)

            return view
        }
    }
}
