/*
 * Draws informational rows in a message list. isForViewType accepts only Message.InfoMessage,
 * onCreateViewHolder inflates item_message_info, and bind picks the text from the subtype of the
 * message's content. Each of the five role-change contents maps to a fixed string resource.
 * Warnings show the warn reason and time markers show their own message.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.info

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.domain.model.message.InfoContent
import com.drasalin.castrapp.domain.model.message.Message

class InfoMessageDelegateAdapter(viewType: Int)
    : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message) = (item is Message.InfoMessage)

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            InfoMessageViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is InfoMessageViewHolder) holder.bind(item)
    }

    class InfoMessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_message_info)) {
        val mInfoText : TextView = itemView.findViewById(R.id.item_message_info_text) as TextView

        fun bind(msg: Message) {
            val message = msg as Message.InfoMessage

            val content = message.content

            // The branches are tested in order and the first match wins; any InfoContent subtype
            // not listed falls through to else.
            when {
                content is InfoContent.InfoOwnAdmin -> mInfoText.setText(R.string.info_message_own_admin)
                content is InfoContent.InfoOwnBan -> mInfoText.setText(R.string.info_message_own_ban)
                content is InfoContent.InfoOwnModerator -> mInfoText.setText(R.string.info_message_own_mod)
                content is InfoContent.InfoOwnRegular -> mInfoText.setText(R.string.info_message_own_regular)
                content is InfoContent.InfoOwnSpectator -> mInfoText.setText(R.string.info_message_own_spectator)
                // Unlike the branches above, this text comes from data rather than resources, so
                // it shows whatever the warn reason holds.
                content is InfoContent.InfoWarn -> mInfoText.text = (message.content as InfoContent.InfoWarn).warn.reason
                content is InfoContent.InfoTime -> mInfoText.text = (message.content as InfoContent.InfoTime).message
                else -> mInfoText.setText("")
            }
        }
    }
}
