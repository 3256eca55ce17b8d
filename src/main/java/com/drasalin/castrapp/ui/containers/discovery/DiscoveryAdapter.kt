/*
 * Shows discovery channels in a RecyclerView as cards, each with the channel's content and its
 * author's profile stats. Holders are inflated in onCreateViewHolder and filled in
 * onBindViewHolder from mValues by position. Tapping a card pushes a MessagingController for that
 * channel onto the given Conductor router with vertical transitions.
 */
package com.drasalin.castrapp.ui.containers.discovery

import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.components.channel.ChannelFeedCardContent
import com.drasalin.castrapp.ui.containers.messaging.MessagingController

class DiscoveryAdapter(val router: Router?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list: getItemCount reports its size and onBindViewHolder indexes it by position, so
     * both read the same list.
     */
    var mValues: List<DiscoveryChannel> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_discovery_channel, parent, false)
        return ViewHolder(mView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mValues[position]
        (holder as ViewHolder).apply {
            setChannel(item.channel)
            setUserStats(item.authProfile, item.authMessagesCount)

            // The listener is set again on each bind, so it captures the item now at this position
            // rather than one from a recycled row.
            mCard.setOnClickListener {
                val args = Bundle()
                // The channel id goes into the controller's argument Bundle as a serializable
                // MessagingContext under MessagingController's key.
                args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel(item.channel.id))
                // With a null router the tap does nothing.
                router?.pushController(
                    RouterTransaction.with(MessagingController(args))
                        .pushChangeHandler(VerticalChangeHandler())
                        .popChangeHandler(VerticalChangeHandler())
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        val mCard: CardView = mView.findViewById(R.id.item_discovery_channel_card)
        val mContent: ChannelFeedCardContent = mView.findViewById(R.id.item_discovery_channel_content)

        fun setChannel(channel: Channel) {
            mContent.setChannel(channel)
            mContent.setDescription(channel.description)
        }

        fun setUserStats(profile: UserProfileDTO, messagesCount: Long) {
            mContent.setAuthStats(profile, messagesCount)
        }
    }
}
