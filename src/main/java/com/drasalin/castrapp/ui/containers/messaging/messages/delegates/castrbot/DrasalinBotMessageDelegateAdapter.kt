/*
 * Renders bot-authored messages in a delegate-based RecyclerView list: the adapter claims only
 * Message.DrasalinBotMessage items and hands each one, with the item before it, to a view holder.
 * The holder hides the author header and avatar when the previous message comes from the same bot.
 * It then rebuilds the card's content as either a width-capped text view or an image button. A
 * button's click is chosen by messaging context and string resource: it pushes a Conductor
 * controller onto the shared router or records a one-time acknowledgement in shared preferences.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages.delegates.castrbot

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.drasalin.castrapp.ui.components.message.DrasalinMessageCard
import com.drasalin.castrapp.ui.components.message.content.MessageContentText
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersController
import com.drasalin.castrapp.ui.containers.channel.settings.ChannelSettingsController
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

/**
 * The router is passed to every view holder so buttons can push controllers onto the same
 * navigation stack that hosts this list.
 */
class DrasalinBotMessageDelegateAdapter(viewType: Int, val router: Router) : DelegateAdapter<Message>(viewType) {
    override fun isForViewType(item: Message): Boolean {
        return item is Message.DrasalinBotMessage
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return DrasalinBotMessageViewHolder(parent, router)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Message, prevItem: Message?) {
        if (holder is DrasalinBotMessageViewHolder) {
            holder.bind(item, prevItem)
        }
    }

    class DrasalinBotMessageViewHolder(parent: ViewGroup, val router: Router) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_message_castrbot)) {

        private val MAX_WIDTH_PERCENT = 60

        private val mHeader: LinearLayout = itemView.findViewById<View>(R.id.item_message_castrbot_header_layout) as LinearLayout
        private val mHeaderAuthor: TextView = itemView.findViewById<View>(R.id.item_message_castrbot_header_author) as TextView
        private val mHeaderDelimiter: TextView = itemView.findViewById<View>(R.id.item_message_castrbot_header_delimiter) as TextView
        private val mHeaderTag: TextView = itemView.findViewById<View>(R.id.item_message_castrbot_header_tag) as TextView
        private val mProfilePic: CardView = itemView.findViewById<View>(R.id.item_message_castrbot_profile) as CardView
        private val mCard: DrasalinMessageCard = itemView.findViewById<View>(R.id.item_message_castrbot_card) as DrasalinMessageCard

        /**
         * Relies on isForViewType routing only DrasalinBotMessage here; the casts throw
         * ClassCastException for any other message type.
         */
        fun bind(msg: Message, prev: Message?) {
            val backgroundColor = itemView.resources.getColor(R.color.colorPrimary)

            // Show header
            if (prev is Message.DrasalinBotMessage
                && prev.botId == (msg as Message.DrasalinBotMessage).botId) {
                mHeader.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the avatar's space, so grouped bubbles stay
                // aligned with the first one of the run.
                mProfilePic.visibility = View.INVISIBLE
            } else {
                mHeaderAuthor.setText(R.string.drasalin_bot_author)
                mHeaderTag.setText(R.string.drasalin_bot_youonly)

                mHeader.visibility = View.VISIBLE
                mProfilePic.visibility = View.VISIBLE
            }

            mCard.setCardBackgroundColor(backgroundColor)

            // Holders are recycled, so the card's previous content view must be cleared before
            // adding the new one; otherwise old content would stack up.
            mCard.removeAllViews()
            mCard.addView(createMessageContent((msg as Message.DrasalinBotMessage).context, (msg as Message.DrasalinBotMessage).content))
        }

        /**
         * Returns a fresh view for the content; context only matters for buttons, where it decides
         * what a click does.
         */
        fun createMessageContent(context: MessagingContext, content: MessageContent): View {
            return if (content is MessageContent.TextContent) {
                val contentView = MessageContentText(itemView.context)
                contentView.bindContent(content)
                // Integer arithmetic: on a 1080-pixel-wide screen, 1080 * 60 / 100 gives a maximum
                // width of 648 pixels.
                contentView.setMaxWidth(itemView.resources.displayMetrics.widthPixels * MAX_WIDTH_PERCENT / 100)
                contentView
            }
            else if (content is MessageContent.ButtonContent) {
                val contentView = DrasalinImageButton(itemView.context, null)
                // Set button content
                val string = itemView.context.getString(content.stringResId)
                contentView.setText(string)
                val drawable = itemView.context.resources.getDrawable(content.drawableResId)
                contentView.setIcon(drawable)
                // Context-based onClick handling
                if (context is MessagingContext.Channel
                    && content.stringResId == R.string.button_channel_configure) {
                    contentView.setOnClickListener {
                        // A new Bundle is built on every click, carrying the channel id that the
                        // settings controller reads under its key.
                        val bundle = Bundle()
                        bundle.putString(ChannelSettingsController.KEY_CHANNEL_ID, context.channelId)
                        // The transaction is tagged so the settings controller can be looked up on
                        // the router by that tag; both directions slide horizontally.
                        router.pushController(RouterTransaction.with(ChannelSettingsController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
                            .tag("CHANNEL_SETTINGS_CONTROLLER")
                        )
                    }
                }
                else if (context is MessagingContext.Channel
                    && content.stringResId == R.string.button_channel_invite) {
                    // Unlike the settings button, this Bundle is created once at bind time, and
                    // the same instance goes to every InviteMembersController pushed by repeated
                    // clicks.
                    val bundle = Bundle()
                    bundle.putString(InviteMembersController.KEY_CHANNEL_ID, context.channelId)
                    contentView.setOnClickListener {
                        router.pushController(RouterTransaction.with(InviteMembersController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                    }
                }
                else if (content.stringResId == R.string.drasalin_bot_button_understood) {
                    // The flag is read only when the button is built; a click changes the button's
                    // look directly rather than waiting for a rebind.
                    val prefs = itemView.context.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE)
                    val aroundMeAck = prefs.getBoolean(Constants.Prefs.AROUND_ME_DESCRIPTION_ACK, false)
                    if (!aroundMeAck) {
                        contentView.setOnClickListener {
                            // Disabling and greying the button on click matches the
                            // already-acknowledged branch below, so the button looks the same
                            // before and after a rebind.
                            contentView.isEnabled = false
                            contentView.setTextColor(itemView.resources.getColor(R.color.gray))
                            contentView.setIconColor(itemView.resources.getColor(R.color.gray))
                            val prefsEditor = prefs.edit()
                            prefsEditor.putBoolean(Constants.Prefs.AROUND_ME_DESCRIPTION_ACK, true)
                            // apply() writes the flag asynchronously; later builds of this button
                            // see it as acknowledged and render it disabled without a listener.
                            prefsEditor.apply()
                            Toast.makeText(itemView.context, R.string.drasalin_bot_toast_dismiss, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        contentView.isEnabled = false
                        contentView.setTextColor(itemView.resources.getColor(R.color.gray))
                        contentView.setIconColor(itemView.resources.getColor(R.color.gray))
                    }
                }
                else {
                    // Any other button gets a no-op listener, so it still reacts to touches but
                    // does nothing.
                    contentView.setOnClickListener { }
                }
                contentView
            }
            else {
                // Content that is neither text nor button yields an empty TextView, so the card is
                // never left without a child.
                TextView(itemView.context)
            }
        }

    }

}
