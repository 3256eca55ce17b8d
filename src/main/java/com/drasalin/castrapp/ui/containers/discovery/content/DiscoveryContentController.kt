/*
 * Shows discovery channels in a recycler list, with the data source chosen by each subclass's
 * presenter. onBindView builds the layout manager and adapter, attaches the scroll listener and
 * then binds the presenter, which pushes states into render. onDestroyView unbinds the presenter
 * before releasing the views. The scroll listener is the only source of user intents: it emits the
 * saved layout state when scrolling stops, and the last item's id and rank when the list end is
 * fully visible.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryAdapter
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable

abstract class DiscoveryContentController : BaseController()
{
    private var mDiscoveryRecyclerView: RecyclerView? = null
    private var mDiscoveryLayoutManager: LinearLayoutManager? = null
    private var mDiscoveryAdapter: DiscoveryAdapter? = null

    /**
     * The relays are created once per controller and are not cleared in onDestroyView, so they
     * persist across view rebinds; the presenter reaches them only through the two intent methods.
     */
    private var mSaveScrollRelay: PublishRelay<Parcelable> = PublishRelay.create()
    private var mLoadMoreRelay: PublishRelay<Pair<String, Double>> = PublishRelay.create()

    abstract fun getPresenter(): DiscoveryContentPresenter

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View
    {
        val view = inflater.inflate(R.layout.controller_discovery_content, container, false)
        mDiscoveryRecyclerView = view.findViewById<View>(R.id.controller_discovery_popular_channels_list) as RecyclerView
        return view
    }

    override fun onBindView(view: View)
    {
        super.onBindView(view)
        mDiscoveryLayoutManager = LinearLayoutManager(applicationContext)
        // The adapter receives the grandparent controller's router, or null when either parent is
        // missing.
        mDiscoveryAdapter = DiscoveryAdapter(parentController?.parentController?.router)
        mDiscoveryRecyclerView?.layoutManager = mDiscoveryLayoutManager
        mDiscoveryRecyclerView?.adapter = mDiscoveryAdapter
        mDiscoveryRecyclerView?.addOnScrollListener(mScrollListener)
        // The presenter is bound last, so any render it triggers finds the adapter and layout
        // manager already set.
        getPresenter().bind(this)
    }

    override fun onDestroyView(view: View)
    {
        // The presenter is unbound before the fields are nulled, so no render arrives for an
        // adapter that has already been released.
        getPresenter().unbind()
        mDiscoveryLayoutManager = null
        mDiscoveryAdapter = null
        mDiscoveryRecyclerView?.removeOnScrollListener(mScrollListener)
        mDiscoveryRecyclerView = null
        super.onDestroyView(view)
    }

    fun loadMoreDiscoveryChannelsIntent(): Observable<Pair<String, Double>> = mLoadMoreRelay
    fun saveScrollIntent(): Observable<Parcelable> = mSaveScrollRelay
    fun render(state: DiscoveryContentViewState)
    {
        // Each state replaces the whole list and redraws it, with no item diffing.
        mDiscoveryAdapter?.mValues = state.items
        mDiscoveryAdapter?.notifyDataSetChanged()
        val scrollState = state.scrollState
        // The scroll position is restored only on a state's first display, so later renders do not
        // jump the list back to an older position.
        if (state.firstDisplay && scrollState != null)
        {
            mDiscoveryLayoutManager?.onRestoreInstanceState(scrollState)
        }
    }

    private val mScrollListener = object : RecyclerView.OnScrollListener()
    {
        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int)
        {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                // Saving only when scrolling goes idle sends one snapshot per gesture instead of
                // one per scrolled frame.
                val state = mDiscoveryLayoutManager?.onSaveInstanceState()
                if (state != null)
                {
                    mSaveScrollRelay.accept(state)
                }
            }
            else if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
            {
                SoftKeyboardVisibilityRelay.get().send(false)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int)
        {
            val lastVisibleItemPos = mDiscoveryLayoutManager?.findLastCompletelyVisibleItemPosition()
            // With an empty list this is -1, and findLastCompletelyVisibleItemPosition also
            // returns -1 (NO_POSITION), so both values match; the page-size check below then
            // blocks the request.
            val getLastItemPos = (mDiscoveryLayoutManager?.itemCount ?: 0) - 1
            if (lastVisibleItemPos == getLastItemPos)
            {
                // Request the next page only when the current list holds at least a full page
                if ((mDiscoveryAdapter?.mValues?.size ?: 0) >= Constants.Discovery.PAGE_SIZE)
                {
                    // The last item's id and rank form the cursor that the presenter uses to fetch
                    // the following page.
                    val lastChannelId = mDiscoveryAdapter?.mValues?.lastOrNull()?.channel?.id
                    val lastRankVal = mDiscoveryAdapter?.mValues?.lastOrNull()?.channel?.rank
                    if (lastChannelId != null && lastRankVal != null)
                    {
                        mLoadMoreRelay.accept(Pair(lastChannelId, lastRankVal))
                    }
                }
            }
        }
    }
}
