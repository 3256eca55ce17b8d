/*
 * Gives another user's message with Empty content a row whose body is a blank TextView. Selection,
 * binding with the previous item, and unbinding on recycle or detach follow the same pattern as
 * the other user delegates.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageContent.Empty

class UserEmptyMessageDelegateAdapter(viewType: Int) : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {

        if (item is UserMessage) {
            // Both conditions must hold, so Empty content from the current user returns false
            // here.
            return item.content is Empty && !item.md.isOwnMessage
        }

        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return UserMessageEmptyViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {

        if (holder is UserMessageEmptyViewHolder) {

            holder.bind(item, prevItem)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageEmptyViewHolder) {

            holder.unbind()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageEmptyViewHolder) {

            holder.unbind()
        }
    }

    class UserMessageEmptyViewHolder(parent: ViewGroup) : UserMessageViewHolder(parent) {

        override fun createUserMessageContent(content: MessageContent): View {

            // No cast is needed because the content is never read; the view only fills the content
            // slot with empty text.
            val view = TextView(itemView.context)
            view.text = ""
            // The literal is a Long because 0xff000000 exceeds Int.MAX_VALUE; toInt() then gives
            // -16777216, the ARGB value for opaque black.
            view.setTextColor(0xff000000L.toInt())
            // Caps the width at MAX_WIDTH_PERCENT of the display width, computed in whole pixels.
            view.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)

            return view
        }
    }
}
