/*
 * Renders another user's message whose content is MediaContent. isForViewType routes such items
 * here, onBindViewHolder forwards the item and its predecessor to bind, and recycling or detaching
 * calls unbind. createUserMessageContent builds a MessageContentMedia, binds the content and caps
 * the view's width at MAX_WIDTH_PERCENT of the display width.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageContent.MediaContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentMedia

class UserMediaMessageDelegateAdapter(viewType: Int) : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {

        if (item is UserMessage) {

            // Both conditions must hold, so MediaContent from the current user gets false here.
            return item.content is MediaContent && !item.md.isOwnMessage
        }

        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return UserMessageMediaViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {

        if (holder is UserMessageMediaViewHolder) {

            holder.bind(item, prevItem)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageMediaViewHolder) {

            holder.unbind()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageMediaViewHolder) {

            // Detaching and recycling both call unbind, so the same holder can be unbound on each
            // of these events.
            holder.unbind()
        }
    }

    class UserMessageMediaViewHolder(parent: ViewGroup) : UserMessageViewHolder(parent) {

        override fun createUserMessageContent(content: MessageContent): View {

            // This cast throws ClassCastException for any other content type, so only items that
            // pass isForViewType should reach this holder.
            content as MediaContent

            val view = MessageContentMedia(itemView.context)
            view.bindContent(content)
            view.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)

            return view
        }
    }
}
