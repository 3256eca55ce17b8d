/*
 * Decides what channel creation emits from a connectivity flag, using the name and user id
 * captured at construction; when connected, the API stream's errors are replaced by a
 * database-error Failure.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class CreateChannelMapper(
    private val name: String,
    private val userId: String
) : Function<Boolean, Observable<out Result>> {
    override fun apply(isConnected: Boolean): Observable<out Result> {
        return if (isConnected) {
            FirebaseChannelApi.createChannel(
                name,
                userId
            ).onErrorReturn(CreateChannelErrorMapper)
        } else {
            // When offline, the API is never called; subscribers get exactly one no-connectivity
            // Failure and then completion.
            Observable.just(Result.Failure(DrasalinError.ERROR_GENERIC_NO_CONNECTIVITY))
        }
    }
}
