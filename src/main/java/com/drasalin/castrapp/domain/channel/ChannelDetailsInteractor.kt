/*
 * Reads a channel's item, stats, admins and moderators, and turns user ids into profiles through
 * FirebaseUserApi. Each one-shot read takes only the first value of a stream with firstOrError, so
 * it fails if that stream completes without emitting. The topic methods take the signed-in user's
 * uid from FirebaseAuthApi and pass it to FirebaseUserSettingsApi.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.data.user.FirebaseUserSettingsApi
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.user.User

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

import java.util.ArrayList

object ChannelDetailsInteractor {

    /**
     * Only the first channel emission is used. Its second element is the item, whose creator id
     * selects the profile paired with it.
     */
    fun getChannel(channelId: String): Single<Pair<ChannelItemDTO, UserProfileDTO>> = FirebaseChannelApi.getChannelItem(channelId)
        .firstOrError()
        .flatMap { channelPair ->
            FirebaseUserApi.getSingleUserProfile(channelPair.second.creator)
                .map { Pair(channelPair.second, it) }
        }

    /**
     * The first element of the stats pair is dropped.
     */
    fun getStats(channelId: String): Single<ChannelStatsDTO> = FirebaseChannelApi.getChannelStats(channelId)
        .map { it.second }

    /**
     * flatMapSingle runs the profile lookups concurrently, so the list follows completion order,
     * not id order. A repeated id yields a repeated entry.
     */
    fun getAdmins(channelId: String): Single<ArrayList<User>> = FirebaseChannelApi.getChannelAdmins(channelId)
        .flatMapSingle { userId ->
            FirebaseUserApi.getSingleUserProfile(userId)
                .map { User(userId, it.name, it.color, it.picture) }
        }
        .collectInto(arrayListOf<User>()) { list, item -> list.add(item) }

    /**
     * Same pattern as getAdmins, so list order is not guaranteed either.
     */
    fun getMods(channelId: String): Single<ArrayList<User>> = FirebaseChannelApi.getChannelModerators(channelId)
        .flatMapSingle { userId ->
            FirebaseUserApi.getSingleUserProfile(userId)
                .map { User(userId, it.name, it.color, it.picture) }
        }
        .collectInto(arrayListOf<User>()) { list, item -> list.add(item) }

    /**
     * Uses the uid of the first auth emission only. Later sign-ins do not redirect this call.
     */
    fun registerTopic(topic: String): Completable = FirebaseAuthApi.currentAuthUser
        .firstOrError()
        .flatMapCompletable { user -> FirebaseUserSettingsApi.registerUserTopic(user.uid, topic) }

    fun unregisterTopic(topic: String): Completable = FirebaseAuthApi.currentAuthUser
        .firstOrError()
        .flatMapCompletable { user -> FirebaseUserSettingsApi.unregisterUserTopic(user.uid, topic) }

    /**
     * Unlike register and unregister, every auth emission starts a watch for that user's uid, and
     * the previous user's watch is dropped from the stream.
     */
    fun watchTopic(topic: String): Flowable<Boolean> = FirebaseAuthApi.currentAuthUser
        .switchMap { user -> FirebaseUserSettingsApi.watchUserTopic(user.uid, topic) }

    /**
     * Takes no topic, so it is not tied to one particular watchTopic call.
     */
    fun stopWatchingTopic() {
        FirebaseUserSettingsApi.stopWatchingUserTopic()
    }
}
