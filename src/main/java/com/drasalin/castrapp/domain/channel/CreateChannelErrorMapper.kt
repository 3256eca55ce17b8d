/*
 * Maps every throwable to Result.Failure(FIREBASE_DATABASE_ERROR), dropping the original
 * exception's type and message; CreateChannelMapper uses it for creation errors.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.functions.Function

internal object CreateChannelErrorMapper : Function<Throwable, Result> {
    override fun apply(t: Throwable) = Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR)
}
