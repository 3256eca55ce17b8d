/*
 * Binds news entries of the feed: isForViewType claims only NewsFeed items, and the nested
 * FeedChatViewHolder shows the news title and text. A tap on the card and a tap on the dismiss
 * button each send the bound item, but to two different relays.
 */
package com.drasalin.castrapp.ui.containers.feed.delegates

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.ui.containers.feed.relays.FeedItemClickRelay
import com.drasalin.castrapp.ui.containers.feed.relays.FeedNewsClickRelay

class FeedNewsDelegate(viewType: Int) : DelegateAdapter<FeedItem>(viewType) {
    override fun isForViewType(item: FeedItem): Boolean = item is FeedItem.NewsFeed

    /**
     * FeedChatViewHolder here is the class nested in this delegate, which inflates the news
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = FeedChatViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: FeedItem, prevItem: FeedItem?) {
        if (holder is FeedChatViewHolder) {
            holder.bind(item)
        }
    }


    class FeedChatViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view.inflate(R.layout.item_feed_news)) {
        private val mCard = itemView.findViewById<View>(R.id.item_feed_news_card) as CardView
        private val mTitle = itemView.findViewById<View>(R.id.item_feed_news_title) as TextView
        private val mContent = itemView.findViewById<View>(R.id.item_feed_news_content) as TextView
        private val mDismiss = itemView.findViewById<View>(R.id.item_feed_news_dismiss) as Button


        fun bind(item: FeedItem) {
            // Throws ClassCastException for any item that is not a NewsFeed.
            val feed = item as FeedItem.NewsFeed
            mCard.setOnClickListener {
                FeedItemClickRelay.get().send(item)
            }

            mTitle.text = feed.news.title
            mContent.text = feed.news.text

            // Like the card listener, this is rebound on every bind so a recycled holder sends its
            // current item.
            mDismiss.setOnClickListener {
                FeedNewsClickRelay.get().send(item)
            }
        }
    }
}
