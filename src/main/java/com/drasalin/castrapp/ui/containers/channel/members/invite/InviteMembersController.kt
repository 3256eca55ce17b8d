/*
 * Shows a searchable list of members who can be invited to a channel, which is read from the
 * arguments bundle. inflateView looks up the search bar and list. onBindView wires the adapter and
 * binds InviteMembersPresenter to this controller and channel id. The presenter receives user
 * input through inviteIntent and searchIntent and pushes state back through render. onDestroyView
 * unbinds the presenter before dropping the view references.
 */
package com.drasalin.castrapp.ui.containers.channel.members.invite

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.search.DrasalinSearchBar

import io.reactivex.Observable

class InviteMembersController(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * Bundle key under which the caller must store the channel id read in onBindView.
         */
        val KEY_CHANNEL_ID = "InviteMembersController.KeyChannelId"
    }

    private var mSearchBar: DrasalinSearchBar? = null
    private var mInviteMembersRecyclerView: RecyclerView? = null
    private var mInviteMembersAdapter: InviteMembersAdapter? = null
    private var mInviteMembersLayoutManager: LinearLayoutManager? = null

    // Hides the soft keyboard once the user starts dragging the list
    private val mScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                SoftKeyboardVisibilityRelay.get().send(false)
            }
        }
    }

    override fun inflateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        val view = inflater.inflate(R.layout.controller_invite_members, container, false)

        //Views
        mSearchBar = view.findViewById(R.id.controller_invite_members_search) as DrasalinSearchBar
        mInviteMembersRecyclerView = view.findViewById(R.id.controller_invite_members_list) as RecyclerView

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        //Arguments
        val channelId = args.getString(KEY_CHANNEL_ID)

        //Search
        mSearchBar?.setHint(R.string.channel_invite_members_search_hint)

        //Recycler View
        mInviteMembersLayoutManager = LinearLayoutManager(applicationContext)
        // The adapter also holds the router, so rows can navigate on their own.
        mInviteMembersAdapter = InviteMembersAdapter(channelId, router)
        mInviteMembersRecyclerView?.layoutManager = mInviteMembersLayoutManager
        mInviteMembersRecyclerView?.adapter = mInviteMembersAdapter

        //Presenter
        InviteMembersPresenter.bind(this, channelId)
    }

    override fun onAttach(view: View) {
        mSearchBar?.resetState()
        // Added on attach and removed on detach, so a reattached view never carries the listener
        // twice.
        mInviteMembersRecyclerView?.addOnScrollListener(mScrollListener)
        drasalinToolbar.setTitleLayout(
            resources?.getString(R.string.channel_invite_members_title) ?: "",
            resources?.getColor(R.color.purple),
            router
        )
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        mInviteMembersRecyclerView?.removeOnScrollListener(mScrollListener)
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The presenter is unbound before the fields are nulled; render uses safe calls, so a late
        // render after this is ignored.
        InviteMembersPresenter.unbind()
        mSearchBar = null
        mInviteMembersLayoutManager = null
        mInviteMembersAdapter = null
        mInviteMembersRecyclerView = null
        super.onDestroyView(view)
    }

    fun inviteIntent(): Observable<String> {
        return mInviteMembersAdapter!!.mInviteIntents
    }

    fun searchIntent(): Observable<String> {
        return mSearchBar!!.observeSearch()
    }

    fun render(state: InviteMembersViewState) {
        mSearchBar?.setState(isSearching = state.isSearching, query = state.query)
        // An empty query shows potentialMembers; any other query, such as "ann", shows
        // searchedMembers.
        when (state.query) {
            "" -> mInviteMembersAdapter?.mValues = state.potentialMembers
            else -> mInviteMembersAdapter?.mValues = state.searchedMembers
        }
        // Every render refreshes the whole list, whichever source was picked.
        mInviteMembersAdapter?.notifyDataSetChanged()
    }

}
