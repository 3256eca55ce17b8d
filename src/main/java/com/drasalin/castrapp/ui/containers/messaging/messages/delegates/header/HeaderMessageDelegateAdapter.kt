/*
 * Draws the header row at the top of a message list. isForViewType accepts only Message.Header
 * items, onCreateViewHolder inflates item_message_header, and onBindViewHolder hands the item to
 * the holder's bind, ignoring prevItem. bind fills in the name and picture with a per-user color
 * from ColorUtil. It then shows a different set of views for the CHAT, CHANNEL or CHATROOM header
 * type. Last, it toggles the say-hello text according to whether the conversation already has
 * messages.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.header

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.ui.components.DrasalinProfilePic

class HeaderMessageDelegateAdapter(viewType: Int)
    : DelegateAdapter<Message>(viewType) {

    override fun isForViewType(item: Message) = (item is Message.Header)

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            HeaderMessageViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        // A holder of any other class is left untouched, so a mismatched view type binds nothing
        // rather than failing.
        if (holder is HeaderMessageViewHolder) holder.bind(item)
    }

    class HeaderMessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_message_header)) {
        val mChatPicture     : DrasalinProfilePic = itemView.findViewById(R.id.item_message_header_picture) as DrasalinProfilePic
        val mChatUsername    : TextView = itemView.findViewById(R.id.item_message_header_name) as TextView
        val mSayHelloText    : TextView = itemView.findViewById(R.id.item_message_header_say_hello) as TextView
        val mChatStartText   : TextView = itemView.findViewById(R.id.item_message_header_chat_start) as TextView

        val mChannelDescription  : TextView = itemView.findViewById(R.id.item_message_header_channel_description) as TextView
        val mChannelWelcomeText  : TextView = itemView.findViewById(R.id.item_message_header_welcome) as TextView

        val mAroundMePicture    : CardView = itemView.findViewById(R.id.item_message_header_around_me_picture) as CardView
        val mAroundMeDescription: TextView = itemView.findViewById(R.id.item_message_around_me_description) as TextView


        val mSeparatorView   : View = itemView.findViewById(R.id.item_message_header_separator) as View

        fun bind(msg: Message) {
            // The cast relies on isForViewType having routed only Header items here; binding any
            // other Message subtype throws ClassCastException.
            val header = msg as Message.Header
            mChatUsername.text = header.name
            // The color is resolved from header.color through the view's resources, and the same
            // value is passed to the picture below.
            mChatUsername.setTextColor(ColorUtil.getUserColor(itemView.resources, header.color))

            // picture is nullable, so a header without a picture passes a null uri along with the
            // color.
            mChatPicture.setPicture(header.picture?.uri, ColorUtil.getUserColor(itemView.resources, header.color))

            if (header.type == Message.HeaderType.CHAT) {
                mChatStartText.visibility = View.VISIBLE
                mChatPicture.visibility = View.VISIBLE
            } else if (header.type == Message.HeaderType.CHANNEL) {
                mChatPicture.visibility = View.VISIBLE
                // The text is assigned before the check, so a null description still reaches the
                // view even though the view is then not made visible.
                mChannelDescription.text = header.description

                // Both tests are needed: a null description and an empty string each leave the
                // description view at its layout visibility.
                if (header.description != null && header.description != "") {
                    mChannelDescription.visibility = View.VISIBLE
                }

                mChannelWelcomeText.visibility = View.VISIBLE
            } else if (header.type == Message.HeaderType.CHATROOM) {
                mChannelWelcomeText.visibility = View.VISIBLE
                mAroundMePicture.visibility = View.VISIBLE
                mAroundMeDescription.visibility = View.VISIBLE
                // This runs after the name was set from header.name, so for CHATROOM the fixed
                // string replaces it; moving it above the earlier assignment would undo that.
                mChatUsername.text = itemView.resources.getString(R.string.discovery_button_around_me)
            }

            // Both branches are written on every bind, whatever the header type, so the say-hello
            // text tracks hasMessages even on a reused holder.
            mSayHelloText.visibility = if (!header.hasMessages) View.VISIBLE else View.GONE
        }
    }
}
