/*
 * Exposes the app's channel features to the layers above: role, favorite and member-stat watching,
 * discovery lists, name checks, channel edits, and moderation actions. Each method starts from a
 * stream in one of the Firebase API objects and passes values through a named mapper or observer
 * object. The chains here fix only the step order, the error fallback and the returned Rx type.
 * Live watches have matching stop or clear calls that callers must make, and updateMembership has
 * to be undone through the Disconnector it returns.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.channel.ChannelStatsMemberDTO
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.connection.FirebaseConnectionStateApi
import com.drasalin.castrapp.data.upload.FirebaseUploadApi
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.channel.AuthRole
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.User

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.observers.DisposableSingleObserver

/**
 * A stateless singleton: it holds no fields, so any state shared between calls lives in the API
 * objects it calls.
 */
object ChannelInteractor {

    /**
     * Returned by updateMembership. It keeps the channel and user ids so the caller can later
     * leave the channel without storing them.
     */
    class Disconnector(
        private val channelId: String,
        private val userId: String) {

        /**
         * lastMessageId may be null and is passed on unchanged.
         */
        fun onDisconnect(lastMessageId: String?) {
            FirebaseChannelApi.disconnectFromChannel(channelId, userId, lastMessageId)
        }
    }

    /**
     * switchMap drops the previous inner stream whenever currentAuthUser emits again, so the role
     * always follows the user who is signed in now.
     */
    fun watchAuthRole(channelId: String): Flowable<AuthRole> =
        FirebaseAuthApi.currentAuthUser.switchMap(WatchAuthRoleMapper(channelId))

    /**
     * Only the first auth user value is used. If the auth stream ends empty, firstOrError sends an
     * error to StopWatchingAuthRoleObserver. The subscription is not kept, so it cannot be
     * cancelled from here.
     */
    fun stopWatchingAuthRole(channelId: String) {
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .subscribe(StopWatchingAuthRoleObserver(channelId))
    }

    /**
     * Contexts other than a channel complete at once with no value, rather than emitting false.
     */
    fun watchChannelFavorite(context: MessagingContext): Flowable<Boolean> =
        if (context !is MessagingContext.Channel) Flowable.empty()
        else FirebaseAuthApi.currentAuthUser.switchMap(ChannelFavoriteWatcher(context))

    /**
     * Contexts other than a channel succeed with false. onErrorReturn means a missing auth user
     * does not fail the Single: the FavoriteAuthOnError value is what reaches FavoriteToggle.
     */
    fun setChannelFavorite(context: MessagingContext, isFavorite: Boolean): Single<Boolean> =
        if (context !is MessagingContext.Channel) Single.just(false)
        else FirebaseAuthApi.currentAuthUser.firstOrError()
            .onErrorReturn(FavoriteAuthOnError)
            .flatMap(FavoriteToggle(isFavorite, context))

    fun getMemberRole(channelId: String, memberId: String): Flowable<Role> =
        FirebaseChannelApi.watchRole(channelId, memberId).map(GetMemberRoleMapper)

    /**
     * On error, a default ChannelStatsMemberDTO is emitted and the stream then completes, so no
     * stats follow after an error.
     */
    fun getMemberStats(channelId: String, memberId: String): Flowable<ChannelStatsMemberDTO> =
        FirebaseChannelApi.watchChannelMemberStats(channelId, memberId)
            .onErrorReturn { ChannelStatsMemberDTO() }

    fun stopWatchingMemberStats(channelId: String, memberId: String) {
        FirebaseChannelApi.stopWatchingChannelMemberStats(channelId, memberId)
    }

    /**
     * Connects as soon as this is called, not on subscription. The caller must keep the returned
     * Disconnector and call onDisconnect to leave.
     */
    fun updateMembership(channelId: String, userId: String): Disconnector {
        FirebaseChannelApi.connectToChannel(channelId, userId)
        return Disconnector(channelId, userId)
    }

    /**
     * flatMapSingle may emit out of source order, so the incoming type is carried through every
     * step for the consumer to place each channel.
     */
    private fun mapDiscoveryChannel(
        source: Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>>)
            : Flowable<IncomingData<DiscoveryChannel>> =
        source
            .flatMapSingle(MapDiscoveryChannelMapper)
            .flatMapSingle(MapDiscoveryStatsLookupMapper)
            .flatMapSingle(MapDiscoveryMessagesLookupMapper)
            .map(DiscoveryChannelMapper)

    /**
     * Builds one list from the next page of ranked ids. flatMap and flatMapSingle merge inner
     * results as they finish, so the list order is completion order, not rank order. reduce emits
     * only when the source completes, and an empty page gives an empty list.
     */
    private fun mapDiscoveryChannelList(source: Flowable<Pair<String, Double>>)
            : Single<List<DiscoveryChannel>> =
        source.flatMap(RankedChannelLoader)
            .flatMapSingle(ChannelDiscoveryPairMapper)
            .flatMapSingle(MemberMessagesCountMapper)
            .flatMapSingle(DiscoveryStatsLoader)
            .reduce(ArrayList<DiscoveryChannel>(), this::reduceToArray)

    /**
     * Copying instead of adding to prev leaves the ArrayList seed passed to reduce untouched, so a
     * second subscription starts from an empty list again. For example, three channels give new
     * lists of sizes 1, 2 and 3.
     */
    private fun reduceToArray(prev: List<DiscoveryChannel>, change: DiscoveryChannel)
            : List<DiscoveryChannel> {
        val newCs = ArrayList(prev)
        newCs.add(change)
        return newCs
    }

    fun discoverActiveChannels(): Flowable<IncomingData<DiscoveryChannel>> =
        mapDiscoveryChannel(FirebaseChannelApi.discoverPublicActiveChannels())

    /**
     * Next pages take the id and rank of the last channel already shown and return one finished
     * list, while the first-page methods give a live stream.
     */
    fun discoverActivesChannelsNextPage(
        lastId: String, startRank: Double): Single<List<DiscoveryChannel>> =
            mapDiscoveryChannelList(
                FirebaseChannelApi.discoverPublicActiveChannelsNextPage(lastId, startRank))

    fun discoverPopularChannels(): Flowable<IncomingData<DiscoveryChannel>> =
        mapDiscoveryChannel(FirebaseChannelApi.discoverPublicPopularChannels())

    fun discoverPopularChannelsNextPage(
        lastId: String, startRank: Double): Single<List<DiscoveryChannel>> =
        mapDiscoveryChannelList(
            FirebaseChannelApi.discoverPublicPopularChannelsNextPage(lastId, startRank))

    fun discoverRecentChannels(): Flowable<IncomingData<DiscoveryChannel>> =
        mapDiscoveryChannel(FirebaseChannelApi.discoverPublicRecentChannels())

    fun discoverRecentChannelsNextPage(
        lastId: String, startRank: Double): Single<List<DiscoveryChannel>> =
        mapDiscoveryChannelList(
            FirebaseChannelApi.discoverPublicRecentChannelsNextPage(lastId, startRank))

    /**
     * startWith puts Result.InProgress before the single validation result. The check in
     * NameValidation runs on each subscription.
     */
    fun validateName(name: String): Observable<Result> =
        Single.create<Result>(NameValidation(name))
            .toObservable()
            .startWith(Result.InProgress)

    fun validateDescription(desc: String): Observable<Result> =
        Single.create<Result>(DescriptionValidation(desc))
            .toObservable()
            .startWith(Result.InProgress)

    private fun mapAvailabilityResponse(available: Boolean): Result =
        if (available) Result.Success(Unit)
        else Result.Failure(DrasalinError.CHANNEL_NAME_UNAVAILABLE)


    /**
     * The first auth token is used. On error, ColorUpdateFallback's value is passed on, so
     * ChannelColorUpdater always runs and decides the outcome.
     */
    fun setNewChannelColor(channelId: String, color: Int): Observable<Result> =
        FirebaseAuthApi.currentAuthToken
            .firstOrError()
            .onErrorReturn(ColorUpdateFallback)
            .flatMap(ChannelColorUpdater(channelId, color))
            .toObservable()

    /**
     * The upload path is the channels root wrapped in slashes. Each upload emission goes through
     * UpdateChannelPictureMapper.
     */
    fun updateChannelPicture(picture: Media, cid: String): Observable<OngoingData<Media>> =
        FirebaseUploadApi.uploadMedia("/${DbRefs.CHANNELS.ALL}/", cid, "channel", picture)
            .flatMapSingle(UpdateChannelPictureMapper(cid))
            .toObservable()

    /**
     * map<Result> widens the type so GetChannelErrorMapper can return a Result. After an error,
     * the stream emits that Result and ends.
     */
    fun getChannel(channelId: String): Flowable<Result> =
        FirebaseChannelApi.getChannelItem(channelId)
            .map<Result>(GetChannelMapper)
            .onErrorReturn(GetChannelErrorMapper)

    /**
     * Same pattern as setNewChannelColor: a token failure becomes ChannelUpdateFallback's value
     * instead of an error.
     */
    fun updateChannel(channelId: String, name: String, description: String): Observable<Result> =
        FirebaseAuthApi.currentAuthToken
            .firstOrError()
            .onErrorReturn(ChannelUpdateFallback)
            .flatMap(ChannelDetailsUpdater(channelId, name, description))
            .toObservable()

    /**
     * Each member entry is turned into a User by a Single, and these are merged, so User order can
     * differ from page order.
     */
    fun getChannelMembers(channelId: String, startId: String?): Flowable<User> =
        FirebaseChannelApi.getChannelMembersPage(channelId, startId)
            .flatMapSingle(GetChannelMembersMapper)

    fun watchChannelMembersCount(channelId: String): Flowable<Long> =
        FirebaseChannelApi.watchChannelMembersCount(channelId)

    fun clearChannelMembersWatchers() {
        FirebaseChannelApi.clearChannelMembersWatcher()
    }

    /**
     * Only the first connection state is read. It is turned into an Observable so
     * CreateChannelMapper can emit more than one Result.
     */
    fun createChannel(name: String, userId: String): Observable<Result> =
        FirebaseConnectionStateApi.getConnectionState()
            .firstOrError()
            .onErrorReturn(CreateChannelErrorPredicate)
            .toObservable()
            .flatMap(CreateChannelMapper(name, userId))

    /**
     * Delete, ban, invite, setRole and warn share one shape: the current auth user feeds the
     * mapper, Unit becomes Result.Success, and any error in the chain, including a missing user,
     * becomes a Result through the error mapper, so the Single never fails.
     */
    fun deleteChannel(channelId: String): Single<Result> =
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap(DeleteChannelMapper(channelId))
            .map(this::mapUnitResultResponse)
            .onErrorReturn(DeleteChannelErrorMapper)

    fun banFromChannel(channelId: String, bannedId: String, reason: String): Single<Result> =
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap(BanFromChannelMapper(channelId, bannedId, reason))
            .map(this::mapUnitResultResponse)
            .onErrorReturn(BanFromChannelErrorMapper)

    fun inviteToChannel(channelId: String, invitedId: String): Single<Result> =
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap(InviteToChannelMapper(channelId, invitedId))
            .map(this::mapUnitResultResponse)
            .onErrorReturn(InviteToChannelErrorMapper)

    /**
     * Unlike the calls around it, this chain has no error mapping, so failures reach the
     * subscriber as errors.
     */
    fun registerInvitation(channelId: String, invitationIds: List<String>): Single<Unit> =
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap(InvitationRegistrar(channelId, invitationIds))

    fun setRole(channelId: String, memberId: String, role: Role): Single<Result> =
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap(RoleUpdater(channelId, memberId, role))
            .map(this::mapUnitResultResponse)
            .onErrorReturn(RoleErrorMapper)

    fun warnUser(channelId: String, warnedId: String, reason: String): Single<Result> =
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap(WarnUserMapper(channelId, warnedId, reason))
            .map(this::mapUnitResultResponse)
            .onErrorReturn(WarnUserErrorMapper)

    /**
     * Public so the chains above can pass it as a method reference. It wraps Unit in
     * Result.Success.
     */
    fun mapUnitResultResponse(unit: Unit): Result = Result.Success(unit)
}
