/*
 * Maps any throwable, whatever its type or message, to the same FIREBASE_DATABASE_ERROR
 * Result.Failure.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result

import io.reactivex.functions.Function

internal object WarnUserErrorMapper : Function<Throwable, Result> {
    override fun apply(t: Throwable): Result.Failure = Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR)
}
