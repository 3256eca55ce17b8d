/*
 * Drives a channel details screen by merging six action streams into one view state. bind turns
 * the interactor's channel, stats, admins, mods and topic-watch results, plus the view's
 * notification toggle, into actions. It folds them through reducer from an empty
 * ChannelDetailsViewState and renders each result on the main thread. The subscription and channel
 * id are held in this object, so each bind should be followed by unbind before the next bind.
 */
package com.drasalin.castrapp.ui.containers.channel.details

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.channel.ChannelDetailsInteractor
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object ChannelDetailsPresenter {
    /**
     * Kept so unbind can turn off role syncing for the same path bind enabled.
     */
    private var mChannelId: String? = null
    private var mDisposable: Disposable? = null

    fun bind(view: ChannelDetailsController, channelId: String) {
        mChannelId = channelId

        // Keep the channel's roles synced
        FirebaseDatabase
                .getInstance()
                .getReference("/${DbRefs.CHANNELS.ROLES}/$channelId")
                .keepSynced(true)

        val allObs = listOf<Observable<ChannelDetailsAction>>(
                observeChannel(channelId),
                observeStats(channelId),
                observeAdmins(channelId),
                observeMods(channelId),
                observeNewMessageNotif(channelId),
                notifNewMessageIntent(view, channelId)
        )

        // scan emits the seed state first, then one reduced state per action from any source. An
        // error from any merged source ends the whole stream after it is printed.
        mDisposable = Observable.merge(allObs)
                .scan(ChannelDetailsViewState(), ::reducer)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::render, { it.printStackTrace() })
    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
        // Pairs with the watchTopic call made in observeNewMessageNotif.
        ChannelDetailsInteractor.stopWatchingTopic()
        // Null when bind never ran, in which case no sync flag is touched.
        mChannelId?.let {
            FirebaseDatabase
                    .getInstance()
                    .getReference("/${DbRefs.CHANNELS.ROLES}/$it")
                    .keepSynced(false)
        }
        mChannelId = null
    }

    /**
     * Each action replaces only its own fields, so UpdateStats after UpdateChannel keeps channel
     * and creator. Noop returns prev, so scan re-emits an unchanged state.
     */
    fun reducer(prev: ChannelDetailsViewState, change: ChannelDetailsAction): ChannelDetailsViewState =
        when (change) {
            is ChannelDetailsAction.Noop ->
                prev

            is ChannelDetailsAction.UpdateChannel ->
                prev.copy(channel = change.channel, creator = change.creator)

            is ChannelDetailsAction.UpdateStats ->
                prev.copy(stats = change.stats)

            is ChannelDetailsAction.UpdateAdmins ->
                prev.copy(admins = change.admins)

            is ChannelDetailsAction.UpdateMods ->
                prev.copy(mods = change.mods)

            is ChannelDetailsAction.UpdateNewMessageNotif ->
                prev.copy(notifNewMessage = change.notif)
        }

    /**
     * The pair's first and second become the state's channel and creator.
     */
    fun observeChannel(channelId: String): Observable<ChannelDetailsAction> =
            ChannelDetailsInteractor.getChannel(channelId)
                    .map<ChannelDetailsAction> { ChannelDetailsAction.UpdateChannel(it.first, it.second) }
                    .toObservable()

    fun observeStats(channelId: String): Observable<ChannelDetailsAction> =
            ChannelDetailsInteractor.getStats(channelId)
                    .map<ChannelDetailsAction> { ChannelDetailsAction.UpdateStats(it) }
                    .toObservable()

    fun observeAdmins(channelId: String): Observable<ChannelDetailsAction> =
            ChannelDetailsInteractor.getAdmins(channelId)
                    .map<ChannelDetailsAction> { ChannelDetailsAction.UpdateAdmins(it) }
                    .toObservable()

    fun observeMods(channelId: String): Observable<ChannelDetailsAction> =
            ChannelDetailsInteractor.getMods(channelId)
                    .map<ChannelDetailsAction> { ChannelDetailsAction.UpdateMods(it) }
                    .toObservable()

    /**
     * The topic name must match the one used in notifNewMessageIntent, or the watched state would
     * not reflect registration.
     */
    fun observeNewMessageNotif(channelId: String): Observable<ChannelDetailsAction> =
            ChannelDetailsInteractor.watchTopic("channelMessages_$channelId")
                    .map<ChannelDetailsAction> { ChannelDetailsAction.UpdateNewMessageNotif(it) }
                    .toObservable()

    // Registers or unregisters the channel's new message topic; emits only Noop
    fun notifNewMessageIntent(view: ChannelDetailsController, channelId: String): Observable<ChannelDetailsAction> =
            view.notificationNewMessagesIntent()
                    .flatMapCompletable {
                        // A true intent registers the topic and false unregisters it, and the
                        // completable is only run for that effect.
                        when {
                            it -> ChannelDetailsInteractor.registerTopic("channelMessages_$channelId")
                            else -> ChannelDetailsInteractor.unregisterTopic("channelMessages_$channelId")
                        }
                    }
                    .toObservable<Any>()
                    .map { ChannelDetailsAction.Noop }
}
