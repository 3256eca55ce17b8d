/*
 * Gives FeedItem.Unknown entries a row in the list by inflating the news layout and binding
 * nothing, so the row keeps whatever the layout holds by default.
 */
package com.drasalin.castrapp.ui.containers.feed.delegates

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.domain.model.feed.FeedItem

class FeedUnknownDelegate(viewType: Int) : DelegateAdapter<FeedItem>(viewType) {
    override fun isForViewType(item: FeedItem): Boolean = item is FeedItem.Unknown

    /**
     * Reuses the news layout rather than a layout of its own.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = FeedChatViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: FeedItem, prevItem: FeedItem?) {
        if (holder is FeedChatViewHolder) {
            holder.bind(item)
        }
    }


    /**
     * Looks up no views, since bind never reads the item or touches the layout.
     */
    class FeedChatViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view.inflate(R.layout.item_feed_news)) {

        // Unknown items show the layout as inflated, nothing is bound
        fun bind(item: FeedItem) {

        }
    }
}
