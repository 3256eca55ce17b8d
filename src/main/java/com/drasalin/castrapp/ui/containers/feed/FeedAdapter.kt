/*
 * Renders feed items by handing view creation, binding and type lookup to a delegates manager that
 * holds one delegate per feed kind, plus an unknown-kind fallback. Stable ids are switched on, and
 * getItemId turns each item's string id into a counter-based Long so RecyclerView can track items
 * when the list is replaced.
 */
package com.drasalin.castrapp.ui.containers.feed

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.drasalin.castrapp.commons.adapter.AdapterDelegatesManager
import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.ui.containers.feed.delegates.FeedChannelDelegate
import com.drasalin.castrapp.ui.containers.feed.delegates.FeedChatDelegate
import com.drasalin.castrapp.ui.containers.feed.delegates.FeedNewsDelegate
import com.drasalin.castrapp.ui.containers.feed.delegates.FeedUnknownDelegate

/**
 * feedType is passed only to the channel delegate.
 */
class FeedAdapter(val feedType: FeedType) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val VIEW_TYP_CHANNEL = 1
        val VIEW_TYP_CHAT = 2
        val VIEW_TYP_NEWS = 3
        val VIEW_TYP_UNKNOWN = 100
    }


    private val mDelegatesManager = AdapterDelegatesManager<FeedItem>()

    init {
        setHasStableIds(true)
        // Each delegate is given its own view type number, which the manager returns from
        // getItemViewType and RecyclerView later passes back to onCreateViewHolder.
        mDelegatesManager
            .addDelegate(FeedChannelDelegate(VIEW_TYP_CHANNEL, feedType))
            .addDelegate(FeedChatDelegate(VIEW_TYP_CHAT))
            .addDelegate(FeedNewsDelegate(VIEW_TYP_NEWS))
            .addDelegate(FeedUnknownDelegate(VIEW_TYP_UNKNOWN))
    }

    var mValues: List<FeedItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        mDelegatesManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        mDelegatesManager.onBindViewHolder(holder, mValues[position], null)
    }

    override fun getItemCount(): Int = mValues.size

    override fun getItemViewType(position: Int) = mDelegatesManager.getItemViewType(mValues[position])

    /**
     * The map is never cleared, so an id keeps its number even after it leaves mValues and later
     * comes back.
     */
    private val mStringIdToLongMap = HashMap<String, Long>()
    private var mIdPointer = 0L

    // Maps each item's string id to a stable numeric id, assigned on first sight
    override fun getItemId(position: Int): Long {
        val feedItem = mValues[position]
        if (!mStringIdToLongMap.containsKey(feedItem.id)) {
            mStringIdToLongMap[feedItem.id] = mIdPointer
            mIdPointer++
        }
        // Example: the list ["a","b"] gives 0 and 1, and a later list ["b","c"] gives 1 and 2. The
        // 0L fallback is not reached, because the key was stored just above.
        return mStringIdToLongMap[feedItem.id] ?: 0L
    }
}
