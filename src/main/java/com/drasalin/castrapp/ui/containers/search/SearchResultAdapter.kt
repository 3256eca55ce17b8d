/*
 * Lists channel search results and appends one loader cell while fewer channels are loaded than
 * the reported total. Tapping a result card opens a messaging screen for that channel through the
 * Conductor router. mValues and mTotal are assigned from outside and read by getItemCount,
 * getItemViewType and onBindViewHolder, so they must agree whenever the list refreshes.
 */
package com.drasalin.castrapp.ui.containers.search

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
import com.drasalin.castrapp.ui.components.channel.ChannelFeedCardContent
import com.drasalin.castrapp.ui.containers.messaging.MessagingController

class SearchResultAdapter(val router: Router?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mValues: List<Channel> = mutableListOf<Channel>()
    /**
     * Total matches reported by the search, compared with mValues.size to decide whether a loader
     * cell exists.
     */
    var mTotal = 0

    companion object {
        private var RESULT_VIEW_TYPE = 1
        private var LOADER_VIEW_TYPE = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == LOADER_VIEW_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loader, parent, false)
            LoaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_discovery_channel, parent, false)
            ResultViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loader cells need no binding, so only result cells are filled.
        if (holder is ResultViewHolder) {

            val item = mValues[position]
            holder.setChannel(item)

            // The listener is replaced on every bind and captures the channel now shown, so a
            // recycled card opens the right channel. With a null router the tap does nothing.
            holder.mCard.setOnClickListener {
                val bundle = Bundle()
                bundle.putSerializable(MessagingController.KEY_CONTEXT,
                        MessagingContext.Channel(item.id))

                router?.pushController(RouterTransaction
                        .with(MessagingController(bundle))
                        .pushChangeHandler(VerticalChangeHandler())
                        .popChangeHandler(VerticalChangeHandler()))
            }
        }
    }

    override fun getItemCount(): Int {
        // While fewer results are loaded than the total, add one extra
        // cell at the end as a loading block.
        return if (mValues.size >= mTotal) {
            mValues.size
        } else {
            mValues.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Use the last cell as loader when there are more search pages to grab.
        return if (position == mValues.size) {
            LOADER_VIEW_TYPE
        } else {
            RESULT_VIEW_TYPE
        }
    }

    inner class ResultViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mCard: CardView = mView.findViewById(R.id.item_discovery_channel_card)
        val mContent: ChannelFeedCardContent = mView.findViewById(R.id.item_discovery_channel_content)

        fun setChannel(channel: Channel) {
            // Passes the description separately from the channel itself.
            mContent.setChannel(channel)
            mContent.setDescription(channel.description)
        }
    }

    inner class LoaderViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
}
