/*
 * Turns three streams for one channel into a sequence of view states: member-count updates, the
 * first member page, and further pages the view asks for. Each stream maps to an action, the
 * merged stream is folded by reduceViewState starting from an empty state, and each result is
 * rendered on the main thread. bind stores the subscription that unbind disposes.
 */
package com.drasalin.castrapp.ui.containers.channel.members

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.user.User
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object ChannelMembersPresenter {


    /**
     * Subscription from the latest bind; null before any bind and after unbind.
     */
    private var mDisposable: Disposable? = null


    fun bind(view: ChannelMembersController, channelId: String) {

        val allObs = Flowable.merge(listOf(
                observeChannelMembersCount(channelId),
                observeChannelMembers(channelId),
                observeNextMemberPageIntent(view, channelId)
        ))

        // scan also emits the empty initial state first, so the view renders once before any data
        // arrives.
        mDisposable = allObs.scan(ChannelMembersViewState(), ::reduceViewState)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::render, { it.printStackTrace() })

    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
    }

    private fun reduceViewState(
            prev: ChannelMembersViewState,
            change: ChannelMembersAction
    ): ChannelMembersViewState {

        return when (change) {

            is ChannelMembersAction.UpdateMembersCount -> {
                prev.copy(membersCount = change.membersCount)
            }

            is ChannelMembersAction.AddMember -> {
                // Drop any existing entry with the same id, then append the new member
                val oldMembers = prev.members
                // Example: members [a, b] plus an updated b give [a, b'], so a re-sent member
                // moves to the end instead of appearing twice.
                val oldMembersCopy = oldMembers.filter { it.id != change.member.id }
                val newMembers = ArrayList<User>(oldMembersCopy).apply {
                    add(change.member)
                }
                prev.copy(members = newMembers)
            }
        }
    }


    private fun observeChannelMembersCount(
            channelId: String
    ): Flowable<ChannelMembersAction> {
        return ChannelInteractor.watchChannelMembersCount(channelId)
                .map {
                    ChannelMembersAction.UpdateMembersCount(it)
                }
    }

    private fun observeChannelMembers(
            channelId: String
    ): Flowable<ChannelMembersAction> {
        // Passes null as the page argument, unlike the load-more path, which passes the value
        // emitted by the intent.
        return ChannelInteractor.getChannelMembers(channelId, null)
                .map {
                    ChannelMembersAction.AddMember(it)
                }
    }

    private fun observeNextMemberPageIntent(
            view: ChannelMembersController,
            channelId: String
    ): Flowable<ChannelMembersAction> {
        return view
                .loadMoreMembersIntent()
                .toFlowable(BackpressureStrategy.LATEST)
                .flatMap {
                    ChannelInteractor.getChannelMembers(channelId, it)
                }
                .map {
                    ChannelMembersAction.AddMember(it)
                }
    }
}
