/*
 * Connects a member-details view to channel and user data in two independent pipelines. The view's
 * four role buttons each send a setRole call for the member, while four data streams (the viewer's
 * own role, the member's profile, stats and role) are merged, folded into one view state and
 * rendered. bind starts both subscriptions and keeps their disposables in the object's shared
 * fields, and unbind disposes them. Since the object holds only the latest pair, each bind should
 * be followed by unbind before the next bind.
 */
package com.drasalin.castrapp.ui.containers.channel.members.details

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsAction.UpdateAuthRole
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsAction.UpdateMemberProfile
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsAction.UpdateMemberRole
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsAction.UpdateMemberStats
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object MemberDetailsPresenter {

    /**
     * Subscription to the merged role-change requests; set in bind, disposed and cleared in
     * unbind.
     */
    private var mIntentsDisposable: Disposable? = null
    /**
     * Subscription to the view-state pipeline that drives render; same lifecycle as the field
     * above.
     */
    private var mDisposable: Disposable? = null

    fun bind(view: MemberDetailsController, channelId: String, memberId: String) {
        // All four role requests share one stream of setRole results, so one disposable controls
        // every button.
        val intents = Observable.merge<Result>(
            listOf(
                adminIntent(view, channelId, memberId),
                modIntent(view, channelId, memberId),
                regularIntent(view, channelId, memberId),
                spectatorIntent(view, channelId, memberId)
            )
        )

        // The results are discarded; subscribing only keeps the setRole calls firing as the view
        // emits taps.
        mIntentsDisposable = intents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()

        // Each stream emits one kind of action, and each action changes only one field of the
        // state.
        val allObs = Flowable.merge<MemberDetailsAction>(
            observeAuthRole(channelId),
            observeMemberProfile(memberId),
            observeMemberStats(channelId, memberId),
            observeMemberRole(channelId, memberId)
        )

        // scan emits its seed first, so the view renders the default state once before any data
        // stream delivers, then once per action with the accumulated state.
        mDisposable = allObs
            .scan(MemberDetailsViewState()) { previousState, change ->
                reduceViewState(previousState, change)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.render(it)
            }
    }

    /**
     * Null-safe on both fields, so calling it before bind or twice in a row does nothing extra.
     */
    fun unbind() {
        mIntentsDisposable?.dispose()
        mIntentsDisposable = null

        mDisposable?.dispose()
        mDisposable = null
    }

    private fun observeAuthRole(channelId: String): Flowable<MemberDetailsAction> {
        return ChannelInteractor.watchAuthRole(channelId)
            .map {
                // The cast widens the element type so all four streams fit the
                // Flowable<MemberDetailsAction> that merge expects.
                UpdateAuthRole(it.role) as MemberDetailsAction
            }
    }

    private fun observeMemberProfile(memberId: String): Flowable<MemberDetailsAction> {
        return UserInteractor.getUserProfile(memberId)
            .map {
                UpdateMemberProfile(it) as MemberDetailsAction
            }
    }

    private fun observeMemberStats(channelId: String, memberId: String): Flowable<MemberDetailsAction> {
        return ChannelInteractor.getMemberStats(channelId, memberId)
            .map {
                UpdateMemberStats(it) as MemberDetailsAction
            }
    }

    private fun observeMemberRole(channelId: String, memberId: String): Flowable<MemberDetailsAction> {
        return ChannelInteractor.getMemberRole(channelId, memberId)
            .map {
                UpdateMemberRole(it) as MemberDetailsAction
            }
    }

    /**
     * flatMapSingle starts a new setRole call per tap without waiting for earlier ones, so results
     * may arrive in any order.
     */
    private fun adminIntent(view: MemberDetailsController, channelId: String, memberId: String): Observable<Result> {
        return view.adminIntent()
            .flatMapSingle {
                ChannelInteractor.setRole(channelId, memberId, Role.Admin)
            }
    }

    private fun modIntent(view: MemberDetailsController, channelId: String, memberId: String): Observable<Result> {
        return view.modIntent()
            .flatMapSingle {
                ChannelInteractor.setRole(channelId, memberId, Role.Moderator)
            }
    }

    private fun regularIntent(view: MemberDetailsController, channelId: String, memberId: String): Observable<Result> {
        return view.regularIntent()
            .flatMapSingle {
                ChannelInteractor.setRole(channelId, memberId, Role.Member)
            }
    }

    private fun spectatorIntent(view: MemberDetailsController, channelId: String, memberId: String): Observable<Result> {
        return view.spectatorIntent()
            .flatMapSingle {
                ChannelInteractor.setRole(channelId, memberId, Role.Spectator)
            }
    }

    private fun reduceViewState(
            previousState: MemberDetailsViewState,
            change: MemberDetailsAction
    ): MemberDetailsViewState {
        // Each branch copies the previous state and replaces one field; for example,
        // UpdateMemberRole(Moderator) changes only role and keeps authRole, profile and stats.
        return when (change) {
            is UpdateAuthRole -> previousState.copy(authRole = change.role)
            is UpdateMemberProfile -> previousState.copy(profile = change.profile)
            is UpdateMemberStats -> previousState.copy(stats = change.stats)
            is UpdateMemberRole -> previousState.copy(role = change.role)
        }
    }

}
