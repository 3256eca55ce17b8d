/*
 * Whatever throwable it receives, returns Result.Failure(FIREBASE_DATABASE_ERROR); the cause and
 * message are not kept.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.functions.Function

internal object InviteToChannelErrorMapper : Function<Throwable, Result> {
    override fun apply(t: Throwable) = Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR)
}
