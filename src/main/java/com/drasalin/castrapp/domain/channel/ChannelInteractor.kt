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

object ChannelInteractor {

    /**
     * Holds the channel and user ids so the caller only needs the last message id when leaving.
     */
    class Disconnector(
        private val channelId: String,
        private val userId: String) {

        fun onDisconnect(lastMessageId: String?) {
            FirebaseChannelApi.disconnectFromChannel(channelId, userId, lastMessageId)
        }
    }

    fun watchAuthRole(channelId: String): Flowable<AuthRole> =
        FirebaseAuthApi.getCurrentAuthUser().switchMap { authUser ->
            // Edge case when logging out / signup
            if (authUser !is AuthUserState.Authenticated)
                Flowable.just(AuthRole.None)
            else FirebaseChannelApi.watchRole(channelId, authUser.user.id)
                .switchMap { role ->
                    if (role != Role.BANNED) {
                        // A banned role is reported as Banned only while the connection state is
                        // Success; offline or lost, the raw role is mapped through toAuthRole
                        // instead, and the result flips again whenever the connection state
                        // changes.
                        Flowable.just(role.toAuthRole())
                    } else ConnectionInteractor.connectionState.map { connection ->
                        if (connection !is ConnectionState.Success) role.toAuthRole()
                        else AuthRole.Banned
                    }
                }
        }

    fun stopWatchingAuthRole(channelId: String) {
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .subscribeWith(object : DisposableSingleObserver<AuthUserState>() {
                override fun onSuccess(authUser: AuthUserState) {
                    if (authUser is AuthUserState.Authenticated) {
                        FirebaseChannelApi.stopWatchingChannelAuthRole(
                            channelId,
                            authUser.user.id
                        )
                    }
                }

                // No signed-in user, nothing to stop watching
                override fun onError(e: Throwable) {}
            })
    }

    fun watchChannelFavorite(context: MessagingContext): Flowable<Boolean> =
        if (context !is MessagingContext.Channel) Flowable.empty()
        else FirebaseAuthApi.getCurrentAuthUser().switchMap { authUser ->
            // Edge case when logging out / signup
            if (authUser !is AuthUserState.Authenticated) Flowable.just(false)
            else FirebaseChannelApi.watchFav(context.channelId, authUser.user.id)
        }

    fun setChannelFavorite(context: MessagingContext, isFavorite: Boolean): Single<Boolean> =
        if (context !is MessagingContext.Channel) Single.just(false)
        else FirebaseAuthApi.getCurrentAuthUser().firstOrError()
            .onErrorReturn { AuthUserState.Error }
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.just(false)
                else FirebaseChannelApi.updateFavorite(
                    context.channelId, context.channelName, authUser.user.id, isFavorite)
                    .andThen(Single.just(true))
            }

    fun getMemberRole(channelId: String, memberId: String): Flowable<Role> =
        FirebaseChannelApi.watchRole(channelId, memberId).map { it }

    fun getMemberStats(channelId: String, memberId: String): Flowable<ChannelStatsMemberDTO> =
        FirebaseChannelApi.watchChannelMemberStats(channelId, memberId)
            .onErrorReturn { ChannelStatsMemberDTO() }

    fun stopWatchingMemberStats(channelId: String, memberId: String) {
        FirebaseChannelApi.stopWatchingChannelMemberStats(channelId, memberId)
    }

    fun updateMembership(channelId: String, userId: String): Disconnector {
        // Membership is connected immediately. The returned Disconnector must later be called to
        // leave, with the last message seen if any.
        FirebaseChannelApi.connectToChannel(channelId, userId)
        return Disconnector(channelId, userId)
    }

    /**
     * flatMapSingle may emit out of source order, so the original index is carried through every
     * step for the consumer to place each channel.
     */
    private fun mapDiscoveryChannel(
        source: Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>>)
            : Flowable<IncomingData<DiscoveryChannel>> =
        source
            .flatMapSingle { incomingData ->
                // Prefetch channel photo
                UploadInteractor.getMediaPlaceholder("", incomingData.data.third)
                    .map { prefData ->
                        IncomingData(incomingData.index, incomingData.data.first to prefData)
                    }
            }
            .flatMapSingle { prevData ->
                // Prefetch user photo
                AuthInteractor.getUser(prevData.data.second.creator.id)
                    .flatMap { user -> user.getProfileImagePlaceholder() }
                    .map { mediaData ->
                        prevData.replace(prevData.data.first to
                            DiscoveryChannel.Data(prevData.data.second, mediaData))
                    }
            }
            .flatMapSingle { prevData ->
                // Prefetch channel creator name
                AuthInteractor.getPseudo(prevData.data.second.creator.id)
                    .map { userData ->
                        prevData.replace(prevData.data.copy(
                            second = prevData.data.second.copy(creator = userData)))
                    }
            }
            .map { prevData ->
                // Infaillible
                val channel = DiscoveryChannelFactory
                    .from(prevData.data.second, prevData.data.first).rightVal!!
                IncomingData(prevData.index, channel)
            }

    /**
     * flatMapSingle subscribes to the lookups concurrently, so the returned list follows
     * completion order, not the rank order of the source.
     */
    private fun mapDiscoveryChannelList(source: Flowable<Pair<String, Double>>)
            : Single<List<DiscoveryChannel>> =
        source.flatMap { pair -> FirebaseChannelApi.getChannelItem(pair.first)
            .map { Triple(pair.first, it, pair.second) }}
            .flatMapSingle { channelData ->
                // Prefetch channel photo
                UploadInteractor.getMediaPlaceholder("", channelData.third)
                    .map { prefData -> channelData.first to prefData }
            }
            .flatMapSingle { prevData ->
                // Prefetch user photo
                AuthInteractor.getUser(prevData.second.creator.id)
                    .flatMap { user -> user.getProfileImagePlaceholder() }
                    .map { mediaData ->
                        prevData.first to DiscoveryChannel.Data(prevData.second, mediaData)
                    }
            }
            .flatMapSingle { prevData ->
                // Prefetch channel creator name, then build the channel (infaillible)
                AuthInteractor.getPseudo(prevData.second.creator.id)
                    .map { userData ->
                        DiscoveryChannelFactory
                            .from(prevData.second.copy(creator = userData), prevData.first)
                            .rightVal!!
                    }
            }
            .reduce(ArrayList<DiscoveryChannel>(), this::reduceToArray)

    /**
     * Copies instead of adding to prev, so the seed ArrayList given to reduce is never mutated and
     * stays empty for every later subscription to the same chain. An empty page yields that empty
     * seed.
     */
    private fun reduceToArray(prev: List<DiscoveryChannel>, change: DiscoveryChannel)
            : List<DiscoveryChannel> {
        val newCs = ArrayList(prev)
        newCs.add(change)
        return newCs
    }

    fun discoverActiveChannels(): Flowable<IncomingData<DiscoveryChannel>> =
        mapDiscoveryChannel(FirebaseChannelApi.discoverPublicActiveChannels())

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

    fun validateName(name: String): Observable<Result> =
        Single.create<Result> {
            nameValidation(name).handle(
                success = { r -> it.onSuccess(mapAvailabilityResponse(r)) },
                failure = it::onError
            )
        }
            .toObservable()
            .startWith(Result.InProgress)

    fun validateDescription(desc: String): Observable<Result> =
        Single.create<Result> {
            // Uses the same availability mapping as names, so an unavailable description also
            // reports CHANNEL_NAME_UNAVAILABLE.
            descriptionValidation(desc).handle(
                success = { r -> it.onSuccess(mapAvailabilityResponse(r)) },
                failure = it::onError
            )
        }
            .toObservable()
            .startWith(Result.InProgress)

    private fun mapAvailabilityResponse(available: Boolean): Result =
        if (available) Result.Success(Unit)
        else Result.Failure(DrasalinError.CHANNEL_NAME_UNAVAILABLE)


    fun setNewChannelColor(channelId: String, color: Int): Observable<Result> =
        FirebaseAuthApi.getCurrentAuthToken()
            .firstOrError()
            .onErrorReturn { AuthTokenState.Error }
            .flatMap { authToken ->
                // Edge case when logging out / signup
                if (authToken !is AuthTokenState.Authenticated)
                    Single.just(Result.Failure(DrasalinError.CHANNEL_NO_COLOR))
                else FirebaseChannelApi.updateColor(channelId, color, authToken.value)
                    .andThen(Single.just(Result.Success(Unit) as Result))
            }
            .toObservable()

    fun updateChannelPicture(picture: Media, cid: String): Observable<OngoingData<Media>> =
        FirebaseUploadApi.uploadMedia("/${DbRefs.CHANNELS.ALL}/", cid, "channel", picture)
            .flatMapSingle { progress ->
                when(progress) {
                    is OngoingData.InProgress -> Single.just(progress)
                    is OngoingData.Failure -> Single.error(progress.error)
                    is OngoingData.Success -> AuthInteractor.updatePicture(cid, progress.value)
                        .andThen(Single.just(progress))
                }
            }
            .toObservable()

    fun getChannel(channelId: String): Flowable<Result> =
        FirebaseChannelApi.getChannelItem(channelId)
            .map { Result.Success(it) as Result }
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }

    fun updateChannel(channelId: String, name: String, description: String): Observable<Result> =
        FirebaseAuthApi.getCurrentAuthToken()
            .firstOrError()
            .onErrorReturn { AuthTokenState.Error }
            .flatMap { authToken ->
                // Edge case when logging out / signup
                if (authToken !is AuthTokenState.Authenticated)
                    // Without a valid token this reports CHANNEL_NO_COLOR, the same error as the
                    // color update.
                    Single.just(Result.Failure(DrasalinError.CHANNEL_NO_COLOR))
                else FirebaseChannelApi.updateChannelInfo(
                    channelId, name, description, authToken.value)
                    .andThen(Single.just(Result.Success(Unit) as Result))
            }
            .toObservable()

    fun getChannelMembers(channelId: String, startId: String?): Flowable<User> =
        FirebaseChannelApi.getChannelMembersPage(channelId, startId)
            .flatMapSingle {
                // Each page entry is turned into a User from its key and the name derived from its
                // value.
                Single.just(User(it.data.key, it.data.value.toUserName()))
            }

    fun watchChannelMembersCount(channelId: String): Flowable<Long> =
        FirebaseChannelApi.watchChannelMembersCount(channelId)

    fun clearChannelMembersWatchers() {
        FirebaseChannelApi.clearChannelMembersWatcher()
    }

    fun createChannel(name: String, userId: String): Observable<Result> =
        FirebaseConnectionStateApi.getConnectionState()
            .firstOrError()
            .onErrorReturn { ConnectionState.Lost.InternetOffline }
            .toObservable()
            .flatMap { connectionData -> when(connectionData) {
                is ConnectionState.Success -> FirebaseChannelApi.createChannel(name, userId)
                        .toObservable()
                else -> Observable.just(Result.Failure(DrasalinError.CHANNEL_UNREACHABLE) as Result)
            }}

    fun deleteChannel(channelId: String): Single<Result> =
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.error(
                    MissingSelfException())
                else FirebaseChannelApi.deleteChannel(channelId, authUser.user.id)
                    .andThen(Single.just(Unit))
            }
            .map(this::mapUnitResultResponse)
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }

    fun banFromChannel(channelId: String, bannedId: String, reason: String): Single<Result> =
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.error(
                    MissingSelfException())
                else FirebaseChannelApi.banUserFromChannel(channelId, bannedId, authUser.user.id, reason)
                    .andThen(Single.just(Unit))
            }
            .map(this::mapUnitResultResponse)
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }

    fun inviteToChannel(channelId: String, invitedId: String): Single<Result> =
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.error(
                    MissingSelfException())
                else FirebaseChannelApi.inviteToChannel(channelId, invitedId, authUser.user.id)
                    .andThen(Single.just(Unit))
            }
            .map(this::mapUnitResultResponse)
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }

    fun registerInvitation(channelId: String, invitationIds: List<String>): Single<Unit> =
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.error(
                    MissingSelfException())
                else FirebaseChannelApi.registerInvitation(invitationIds, channelId, authUser.user.id)
            }

    fun setRole(channelId: String, memberId: String, role: Role): Single<Result> =
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.error(
                    MissingSelfException())
                else FirebaseChannelApi.setRole(channelId, memberId, role, authUser.user.id)
                    .andThen(Single.just(Unit))
            }
            .map(this::mapUnitResultResponse)
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }

    fun warnUser(channelId: String, warnedId: String, reason: String): Single<Result> =
        FirebaseAuthApi.getCurrentAuthUser()
            .firstOrError()
            .flatMap { authUser ->
                // Edge case when logging out / signup
                if (authUser !is AuthUserState.Authenticated) Single.error(
                    MissingSelfException())
                else FirebaseChannelApi.setRole(channelId, warnedId, Role.WARNED, authUser.user.id)
                    .concatWith(FirebaseChannelApi.reasonWarnForUser(
                        channelId, warnedId, authUser.user.id, reason))
                    .andThen(Single.just(Unit))
            }
            .map(this::mapUnitResultResponse)
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }

    /**
     * Public so it can be passed as a method reference in the member action chains.
     */
    fun mapUnitResultResponse(unit: Unit): Result = Result.Success(unit)
}
