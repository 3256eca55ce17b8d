/*
 * Draws the current user's messages whose content has been removed. isForViewType requires a
 * UserMessage with RemovedContent and md.isOwnMessage, so other-user removals and other content
 * types go to other delegates. The holder extends OwnMessageViewHolder, and binding goes through
 * that class's bind with the previous item. The holder overrides createOwnMessageContent to supply
 * a MessageContentDisabled view that states who removed the message and when.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentDisabled

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OwnDisabledMessageDelegateAdapter(viewType: Int)
    : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message) = (item is Message.UserMessage
            && item.content is MessageContent.RemovedContent
            && item.md.isOwnMessage)


    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            OwnMessageDisabledViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is OwnMessageDisabledViewHolder) holder.bind(item, prevItem)
    }

    class OwnMessageDisabledViewHolder(parent: ViewGroup) : OwnMessageViewHolder(parent) {

        override fun createOwnMessageContent(content: MessageContent): View {
            (content as MessageContent.RemovedContent)
            // Both the card color and the hidden love layout are changes to the holder's shared
            // views, not to the new content view.
            mCard.setCardBackgroundColor(itemView.resources.getColor(R.color.colorPrimary))
            mLoveLayout.visibility = View.GONE
            val contentView = MessageContentDisabled(itemView.context)
            // Date(long) treats time as epoch milliseconds. The fixed pattern and French locale
            // give day/month/two-digit year followed by 24-hour time.
            val date = SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.FRANCE).format(Date((content as MessageContent.RemovedContent).time))
            // The message_removed_by resource is formatted with two arguments in this order: the
            // remover held in by, then the date string.
            val text = itemView.resources.getString(R.string.message_removed_by, (content as MessageContent.RemovedContent).by, date)

            contentView.setDisabledText(text)

            // Integer arithmetic caps the width at 70% of the screen, rounding down; for example,
            // a 1080 px wide screen gives 1080 * 70 / 100 = 756 px.
            contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * 70 / 100)
            return contentView
        }
    }
}
