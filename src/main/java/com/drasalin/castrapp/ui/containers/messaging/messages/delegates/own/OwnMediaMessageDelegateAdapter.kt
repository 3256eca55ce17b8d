/*
 * Renders the user's own media messages in the message list. isForViewType accepts only a user
 * message whose content is media and whose metadata marks it as own. onCreateViewHolder builds the
 * shared own-message layout. onBindViewHolder passes the item and the item before it to bind,
 * which sets the header, status and love count, then calls createOwnMessageContent here to get the
 * media view.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentMedia

class OwnMediaMessageDelegateAdapter(viewType: Int): DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {
        if (item is Message.UserMessage) {
            return item.content is MessageContent.MediaContent && item.md.isOwnMessage
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return OwnMessageMediaViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageMediaViewHolder) {
            holder.bind(item, prevItem)
        }
    }

    class OwnMessageMediaViewHolder(parent: ViewGroup): OwnMessageViewHolder(parent) {
        override fun createOwnMessageContent(content: MessageContent): View {
            // The cast throws for any other content type; isForViewType admits only media content.
            content as MessageContent.MediaContent

            val contentView = MessageContentMedia(itemView.context)
            contentView.bindContent(content)
            // Caps the width at 70% of the screen width, multiplying before the integer division:
            // a 1080 px screen gives 1080 * 70 / 100 = 756.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)
            return contentView
        }
    }
}
