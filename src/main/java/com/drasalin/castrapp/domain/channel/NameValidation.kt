/*
 * Validates a channel name when subscribed, and always emits a Result rather than signalling an
 * error.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class NameValidation(private val name: String) : SingleOnSubscribe<Result> {
    override fun subscribe(emitter: SingleEmitter<Result>): Unit = when {
        // This check runs first, so a whitespace-only name reports CHANNEL_NAME_EMPTY even when it
        // is longer than the limit.
        name.isBlank() ->
            emitter.onSuccess(Result.Failure(DrasalinError.CHANNEL_NAME_EMPTY))
        // A name of exactly NAME_MAX_LENGTH passes.
        name.length > Constants.Channel.NAME_MAX_LENGTH ->
            emitter.onSuccess(Result.Failure(DrasalinError.CHANNEL_NAME_TOO_LONG))
        else -> emitter.onSuccess(Result.Success(name))
    }
}
