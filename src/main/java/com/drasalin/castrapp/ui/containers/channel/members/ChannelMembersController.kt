/*
 * Hosts the channel members screen, wiring a RecyclerView to ChannelMembersAdapter and a member
 * count label. On each view bind it builds a fresh layout manager and adapter, then binds
 * ChannelMembersPresenter with itself and the channel id taken from args. onDestroyView unbinds
 * the presenter before dropping the view references. Scrolling to the bottom pushes the last
 * loaded member's id into a relay exposed as loadMoreMembersIntent, and render replaces the whole
 * list and the count from a view state.
 */
package com.drasalin.castrapp.ui.containers.channel.members

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class ChannelMembersController (args: Bundle): BaseController(args) {

    companion object {
        val KEY_CHANNEL_ID = "ChannelMembersController.channelId"
    }

    private var mChannelMembersRecyclerView: RecyclerView? = null
    private var mChannelMembersLayoutManager: LinearLayoutManager? = null
    private var mChannelMembersAdapter: ChannelMembersAdapter? = null

    private var mMembersCount: TextView? = null
    private var mFilterIcon: ImageView? = null

    /**
     * Created once per controller, so it outlives view recreation. A PublishRelay replays nothing,
     * so ids emitted while nobody subscribes are lost.
     */
    private var mLoadMoreRelay: PublishRelay<String> = PublishRelay.create()

    // Requests the next page once the last item is fully visible and a full page is loaded
    private val mScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            // Bottom test: with 20 rows and index 19 fully visible, 19 equals 20 - 1. With an
            // empty list both sides are -1, so only the size check stops a request. A list shorter
            // than one page is treated as fully loaded.
            if (mChannelMembersLayoutManager?.findLastCompletelyVisibleItemPosition()
                    == (mChannelMembersLayoutManager?.let { it.itemCount - 1 }?:0)
                    && (mChannelMembersAdapter?.mValues?.size?:0) >= Constants.Channel.Members.PAGE_SIZE) {
                // The last member's id is the paging cursor. Nothing is emitted if the list is
                // empty or that id is null.
                mChannelMembersAdapter?.mValues?.lastOrNull()?.id?.let { mLoadMoreRelay.accept(it) }
            }
        }
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.controller_channel_members, container, false)

        mChannelMembersRecyclerView = view.findViewById(R.id.controller_channel_members_list) as RecyclerView
        mMembersCount = view.findViewById(R.id.controller_channel_members_members_count) as TextView
        mFilterIcon = view.findViewById(R.id.controller_channel_members_sort) as ImageView

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        val channelId = args.getString(KEY_CHANNEL_ID)

        mChannelMembersLayoutManager = LinearLayoutManager(applicationContext)
        // A new adapter starts with an empty list, so rows appear only after the next render.
        mChannelMembersAdapter = ChannelMembersAdapter(router, channelId)

        mChannelMembersRecyclerView?.layoutManager = mChannelMembersLayoutManager
        mChannelMembersRecyclerView?.adapter = mChannelMembersAdapter

        // The listener is a single field instance, so onDestroyView can remove exactly this one.
        mChannelMembersRecyclerView?.addOnScrollListener(mScrollListener)

        mFilterIcon?.setColorFilter(resources!!.getColor(R.color.red), PorterDuff.Mode.SRC_IN)

        ChannelMembersPresenter.bind(this, channelId)
    }

    override fun onAttach(view: View) {
        // The title falls back to an empty string when resources are unavailable.
        drasalinToolbar.setTitleLayout(resources?.getString(R.string.channel_members_title)?:"", resources?.getColor(R.color.white), router)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The presenter is unbound before the view fields are cleared, mirroring the bind at the
        // end of onBindView.
        ChannelMembersPresenter.unbind()

        mChannelMembersLayoutManager = null
        mChannelMembersAdapter = null
        // The listener is removed before the RecyclerView reference is dropped, so the view keeps
        // no link back to this controller.
        mChannelMembersRecyclerView?.removeOnScrollListener(mScrollListener)
        mChannelMembersRecyclerView = null
        mMembersCount = null
        mFilterIcon = null

        super.onDestroyView(view)
    }

    fun loadMoreMembersIntent(): Observable<String> = mLoadMoreRelay

    /**
     * Every view access is null-guarded, so a state arriving after onDestroyView changes nothing.
     * The list is swapped whole and redrawn with notifyDataSetChanged, not updated per item.
     */
    fun render(state: ChannelMembersViewState) {
        mMembersCount?.text = state.membersCount.toString()
        mChannelMembersAdapter?.mValues = state.members
        mChannelMembersAdapter?.notifyDataSetChanged()
    }
}
