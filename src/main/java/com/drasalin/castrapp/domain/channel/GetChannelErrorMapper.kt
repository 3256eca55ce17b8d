/*
 * Collapses every error it receives into one Result.Failure with FIREBASE_DATABASE_ERROR, ignoring
 * the throwable's details.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.functions.Function

internal object GetChannelErrorMapper : Function<Throwable, Result> {
    override fun apply(t: Throwable) = Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR)
}
