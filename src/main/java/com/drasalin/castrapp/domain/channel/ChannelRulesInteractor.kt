/*
 * Wraps the Firebase channel-rules calls as reactive streams of Result, turning any stream error
 * into Result.Failure with FIREBASE_DATABASE_ERROR so subscribers get failures as data rather than
 * error signals.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelRulesDTO
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result

import io.reactivex.Flowable
import io.reactivex.Observable

object ChannelRulesInteractor {

    fun watchChannelRules(channelId: String): Flowable<Result> {

        // Each snapshot becomes Result.Success, and the cast widens it to Result so onErrorReturn
        // can emit a Failure of the same type; after an error the stream completes.
        return FirebaseChannelApi.watchChannelRules(channelId)
            .map { dataSnapshot -> Result.Success(data = dataSnapshot) as Result }
            .onErrorReturn { Result.Failure(reason = DrasalinError.FIREBASE_DATABASE_ERROR) }
    }

    fun stopWatchingChannelRules(channelId: String) = FirebaseChannelApi.stopWatchingChannelRules(channelId)

    fun setChannelRules(channelId: String, currentRules: ChannelRulesDTO, newRules: ChannelRulesDTO): Observable<Result> {
        // Unlike the watch, successful results pass through unchanged and only errors are mapped.
        return FirebaseChannelApi.setChannelRules(channelId, currentRules, newRules)
            .onErrorReturn { Result.Failure(reason = DrasalinError.FIREBASE_DATABASE_ERROR) }
    }
}
