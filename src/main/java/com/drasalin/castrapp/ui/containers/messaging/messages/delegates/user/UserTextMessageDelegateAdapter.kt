/*
 * Picks incoming user messages with text content and renders them with a UserMessageViewHolder
 * subclass whose card body is a MessageContentText. isForViewType selects items,
 * onCreateViewHolder builds the holder, and onBindViewHolder hands over the current and previous
 * message so rows from one author can be grouped. Both recycling and detaching lead to unbind.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentText

class UserTextMessageDelegateAdapter(viewType: Int) : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {
        return if(item is Message.UserMessage) {
            // Text the user sent is left out, so another delegate must match those items.
            item.content is MessageContent.TextContent && !item.md.isOwnMessage
        } else {
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return UserMessageTextViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        // The type check skips holders that belong to other delegates instead of failing.
        if(holder is UserMessageTextViewHolder)
            holder.bind(item, prevItem)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if(holder is UserMessageTextViewHolder)
            holder.unbind()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if(holder is UserMessageTextViewHolder)
            holder.unbind()
    }


    class UserMessageTextViewHolder(parent: ViewGroup) : UserMessageViewHolder(parent) {

        override fun createUserMessageContent(content: MessageContent): View {
            // The cast holds only because isForViewType accepts TextContent alone; other content
            // would throw here.
            content as MessageContent.TextContent

            val contentView = MessageContentText(itemView.context)
            contentView.bindContent(content)
            // The width cap comes from the screen width in pixels. On a 720 px screen, 720 * 60 /
            // 100 = 432 px.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)
            return contentView
        }
    }
}
