/*
 * Maps any throwable to a Failure with FIREBASE_DATABASE_ERROR and drops the original error, so
 * callers cannot tell failure kinds apart.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result

object RoleErrorMapper: io.reactivex.functions.Function<Throwable, Result> {

    override fun apply(t: Throwable): Result {
        return Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR)
    }
}
