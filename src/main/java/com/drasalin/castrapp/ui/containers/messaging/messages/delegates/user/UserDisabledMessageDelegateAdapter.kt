/*
 * Renders a removed message from another user as a list row. isForViewType claims a UserMessage
 * only when its content is RemovedContent and item.md.isOwnMessage is false. onCreateViewHolder
 * builds the holder, and onBindViewHolder passes the item and the previous item to bind. The
 * holder recolors the card and profile picture, hides the love layout and shows who removed the
 * message and when. Both recycling and detaching from the window call unbind.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageContent.RemovedContent
import com.drasalin.castrapp.ui.components.message.content.MessageContentDisabled
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserDisabledMessageDelegateAdapter(viewType: Int) : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message): Boolean {

        // Anything that is not a UserMessage, and any UserMessage from the current user, falls
        // through to false, so this delegate does not take it.
        if (item is UserMessage) {
            return item.content is RemovedContent && !item.md.isOwnMessage
        }

        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return UserMessageDisabledViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {

        if (holder is UserMessageDisabledViewHolder) {

            holder.bind(item, prevItem)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageDisabledViewHolder) {

            holder.unbind()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        if (holder is UserMessageDisabledViewHolder) {

            holder.unbind()
        }
    }

    class UserMessageDisabledViewHolder(parent: ViewGroup) : UserMessageViewHolder(parent) {

        override fun createUserMessageContent(content: MessageContent): View {

            // This smart cast throws ClassCastException for any other content type, so only items
            // that pass isForViewType should reach this holder.
            content as RemovedContent

            // The card tint, the hidden love layout and the profile picture color are set each
            // time content is created, and nothing in this holder resets them.
            mCard.setCardBackgroundColor(
                    itemView.resources.getColor(R.color.colorPrimary)
            )

            mLoveLayout.visibility = View.GONE

            mProfilePic.setPicture(null, itemView.resources.getColor(R.color.colorPrimary))

            val view = MessageContentDisabled(itemView.context)

            // Reads content.time as epoch milliseconds and formats it as a two-digit day, month
            // and year followed by a 24-hour time.
            val formattedDate = SimpleDateFormat("dd/MM/yy HH:mm:ss",
                    Locale.FRANCE).format(Date(content.time))

            // Passes content.by and the formatted date to the string resource as format arguments,
            // in that order.
            val string = itemView.resources.getString(R.string.message_removed_by, content.by, formattedDate)

            view.setDisabledText(string)
            view.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)

            return view
        }
    }
}
