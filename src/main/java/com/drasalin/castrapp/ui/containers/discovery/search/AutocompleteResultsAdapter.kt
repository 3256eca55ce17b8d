/*
 * Shows autocomplete search results as a list of channel cards followed by one extra row holding
 * the typed query. Channel rows come from mValues and the final row from mQuery, and the two view
 * types pick different layouts and holders. Tapping a channel card opens a MessagingController for
 * that channel. Tapping the query row opens a SearchController with the query. Both are pushed on
 * the router with vertical transitions.
 */
package com.drasalin.castrapp.ui.containers.discovery.search

import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.components.channel.ChannelCardContentSmall
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.search.SearchController

/**
 * The router may be null, and then taps on either row do nothing.
 */
class AutocompleteResultsAdapter(val router: Router?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val RESULT_VIEW_TYPE = 0
        val QUERY_VIEW_TYPE = 1
    }


    /**
     * mValues and mQuery are plain vars with no notify call, so whoever changes them must tell the
     * adapter before the rows are redrawn.
     */
    var mValues: List<Channel> = mutableListOf()
    var mQuery = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == RESULT_VIEW_TYPE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_channel_search_result, parent, false)
            return ResultViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search_query, parent, false)
            return QueryViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ResultViewHolder) {
            // Only positions below mValues.size reach here, because getItemViewType gives the last
            // position the query type.
            val item = mValues[position]
            holder.setChannel(item)
            // The channel is captured at bind time, so the tap only opens a channel from a changed
            // list after the row is bound again.
            holder.mCard.setOnClickListener {
                val bundle = Bundle()
                bundle.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel(item.id))
                router?.pushController(RouterTransaction.with(MessagingController(bundle))
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
            }
        } else if (holder is QueryViewHolder) {
            holder.setQuery(mQuery)
            // mQuery is read when the row is tapped, not when it was bound, so the current query
            // is the one searched.
            holder.mCard.setOnClickListener {
                val bundle = Bundle()
                bundle.putString(SearchController.KEY_SEARCH_QUERY, mQuery)
                router?.pushController(
                    RouterTransaction.with(SearchController(bundle))
                        .pushChangeHandler(VerticalChangeHandler())
                        .popChangeHandler(VerticalChangeHandler())
                )
            }
        }
    }

    // The last row is the raw query entry, shown after all results
    override fun getItemCount(): Int = mValues.size + 1

    /**
     * With three results, positions 0 to 2 are channels and position 3 is the query row; an empty
     * list yields just the query row at position 0.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == mValues.size) QUERY_VIEW_TYPE else RESULT_VIEW_TYPE


    inner class ResultViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mCard: CardView = mView.findViewById<View>(R.id.item_search_result_card) as CardView
        val mContent: ChannelCardContentSmall = mView.findViewById<View>(R.id.item_search_result) as ChannelCardContentSmall

        fun setChannel(channel: Channel) {
            mContent.setChannel(channel)
        }

    }

    inner class QueryViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mCard: CardView = mView.findViewById<View>(R.id.item_search_query_card) as CardView
        val mContent: TextView = mView.findViewById<View>(R.id.item_search_query_text) as TextView

        fun setQuery(query: String) {
            // The query is inserted into the search_query string resource as its format argument.
            mContent.text = itemView.resources.getString(R.string.search_query, query)
        }

    }

}
