/*
 * Builds the invite-members screen state by merging four action streams into one: Search and Reset
 * actions pushed directly through the relay, potential invitees from the interactor, debounced
 * search results, and invite outcomes. scan folds these actions into successive
 * InviteMembersViewState values, and the view renders each new one on the Android main thread.
 * Being an object, its relay and subscription are shared by every caller. bind starts the
 * pipeline, and unbind disposes it and then releases the interactor's resources.
 */
package com.drasalin.castrapp.ui.containers.channel.members.invite

import com.drasalin.castrapp.domain.channel.ChannelInviteInteractor
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.AddPotentialMember
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.MemberInvited
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.Noop
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.RequestNewPage
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.Reset
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.Search
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.SetResult
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersAction.UpdateResult
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object InviteMembersPresenter {
    /**
     * Set by bind and cleared by unbind; null whenever nothing is bound.
     */
    private var mDisposable: Disposable? = null
    /**
     * Carries Search and Reset as soon as the text changes, ahead of the debounce, and also
     * cancels an in-flight search request.
     */
    private val mInstantActionRelay = PublishRelay.create<InviteMembersAction>()

    fun bind(view: InviteMembersController, channelId: String) {
        val allObs: Observable<InviteMembersAction> =
                Observable.merge(
                        listOf(mInstantActionRelay,
                                potentialInvitesObservers(channelId).toObservable(),
                                searchIntent(view, channelId),
                                inviteIntent(view, channelId)
                        )
                )

        // scan emits its seed first, so the view gets a default state before any action arrives.
        // distinctUntilChanged then skips states equal to the previous one, so a Noop causes no
        // render.
        mDisposable = allObs.scan(InviteMembersViewState()) { previousState, actions ->
            previousState.reduceViewState(actions)
        }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::render, { it.printStackTrace() })
    }

    fun unbind() {
        mDisposable?.dispose()

        mDisposable = null

        ChannelInviteInteractor.releaseResources()
    }

    /**
     * Pure reducer: every branch returns a copy or the same instance, and none mutates the
     * receiver's lists.
     */
    private fun InviteMembersViewState.reduceViewState(change: InviteMembersAction): InviteMembersViewState =
            when (change) {
                is Noop -> this
                is Reset -> this.copy(isSearching = false, total = 0, query = "", searchedMembers = mutableListOf())
                is Search -> copy(isSearching = true, query = change.query)
                is SetResult -> copy(isSearching = false,
                        total = change.result.total,
                        searchedMembers = change.result.results
                )
                is RequestNewPage -> copy(isSearching = true)
                is UpdateResult -> {
                    // UpdateResult appends a page after the current results and leaves total
                    // unchanged.
                    val mutableSearchResults = searchedMembers.toMutableList()
                    mutableSearchResults.addAll(change.result.results)
                    copy(isSearching = false, searchedMembers = mutableSearchResults.toList())
                }
                is AddPotentialMember -> {
                    // Drops any entry with the same id before adding, so a re-emitted member
                    // replaces its old entry and moves to the end. For example, [A, B] plus A'
                    // gives [B, A'].
                    val mutablePotentialMember = potentialMembers.filter { it.first.id != change.member.first.id }
                            .toMutableList()
                    mutablePotentialMember.add(change.member)
                    this.copy(potentialMembers = mutablePotentialMember.toList())
                }
                is MemberInvited -> {
                    // Marks the member as invited in both lists; an id missing from a list leaves
                    // that list unchanged.
                    val newChatMembers = potentialMembers.map {
                        if (it.first.id == change.memberId) {
                            Pair(it.first, true)
                        } else {
                            it
                        }
                    }
                    val newSearchedMembers = searchedMembers.map {
                        if (it.first.id == change.memberId) {
                            Pair(it.first, true)
                        } else {
                            it
                        }
                    }
                    this.copy(searchedMembers = newSearchedMembers, potentialMembers = newChatMembers)
                }
            }

    private fun potentialInvitesObservers(channelId: String) =
            ChannelInviteInteractor
                    .getChatsMembersToInvite(channelId)
                    .map { AddPotentialMember(it) }

    private fun searchIntent(
            view: InviteMembersController,
            channelId: String) =
            view.searchIntent()
                    .doOnNext {
                        // The user sees Search or Reset at once, while blank text goes no further
                        // than this step.
                        if (it.isNotBlank()) {
                            mInstantActionRelay.accept(Search(it))
                        } else {
                            mInstantActionRelay.accept(Reset)
                        }
                    }
                    .filter { it.isNotBlank() }
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .switchMap {
                        // switchMap drops the previous query's request when a new debounced query
                        // arrives. takeUntil ends it even earlier, on the next keystroke: typing
                        // "an", pausing, then "ann" cancels the "an" request before the 500 ms
                        // debounce elapses.
                        ChannelInviteInteractor
                                .searchMembersToInvite(channelId, it)
                                .toObservable()
                                .takeUntil(mInstantActionRelay.filter { action -> action is Search || action is Reset })
                    }
                    .map { SetResult(it) }


    private fun searchNewPage(view: InviteMembersController, channelId: String) {
    }

    private fun inviteIntent(
            view: InviteMembersController,
            channelId: String) =
            view.inviteIntent().flatMapSingle { userId ->
                ChannelInviteInteractor
                        .inviteMember(channelId, userId)
                        .map {
                            // Pairs the result with its userId so that later mapping knows which
                            // member the outcome is for.
                            Pair(userId, it)
                        }
            }
                    .map {
                        // Only Success becomes MemberInvited. InProgress and Failure map to Noop,
                        // which the reducer returns unchanged.
                        when (it.second) {
                            is Result.InProgress -> Noop
                            is Result.Success<*> -> MemberInvited(it.first)
                            is Result.Failure -> Noop
                        }
                    }
}
