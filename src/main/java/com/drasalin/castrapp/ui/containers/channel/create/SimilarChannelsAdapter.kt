/*
 * Shows channels as cards in a RecyclerView and, on tap, pushes a messaging screen for the tapped
 * channel onto the Conductor router. Each row is inflated from the search-result item layout and
 * held by SimilarViewHolder, which passes the Channel to its card content view.
 */
package com.drasalin.castrapp.ui.containers.channel.create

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
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.components.channel.ChannelCardContentSmall
import com.drasalin.castrapp.ui.containers.messaging.MessagingController

class SimilarChannelsAdapter(val router: Router?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Changing this list does not redraw anything by itself, since getItemCount and
     * onBindViewHolder read it directly, so a notify call must follow.
     */
    var mValues: List<Channel> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_search_result, parent, false)
        return SimilarViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns SimilarViewHolder, so this check always passes.
        if (holder is SimilarViewHolder) {
            val item = mValues[position]
            holder.setChannel(item)

            // The listener is set again on every bind, so a recycled card opens the channel it now
            // shows, not an earlier one.
            holder.mCard.setOnClickListener {
                val bundle = Bundle()
                // The messaging screen gets its target through this key, as a channel context
                // built from the item's id.
                bundle.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel(item.id))

                // With a null router a tap does nothing; passing false keeps the list's view
                // attached under the pushed screen.
                router?.pushController(
                        RouterTransaction.with(MessagingController(bundle))
                                .pushChangeHandler(VerticalChangeHandler(false))
                                .popChangeHandler(VerticalChangeHandler())
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class SimilarViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mCard = mView.findViewById(R.id.item_search_result_card) as CardView
        val mContent = mView.findViewById(R.id.item_search_result) as ChannelCardContentSmall

        fun setChannel(channel: Channel) {
            mContent.setChannel(channel)
        }
    }
}
