/*
 * Validates a channel description when subscribed, emitting Success carrying the description or a
 * Failure when it is too long.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class DescriptionValidation(private val desc: String) : SingleOnSubscribe<Result> {
    override fun subscribe(emitter: SingleEmitter<Result>): Unit = when {
        // The check is strictly greater-than, so a description of exactly DESC_MAX_LENGTH passes,
        // and an empty one also succeeds.
        desc.length > Constants.Channel.DESC_MAX_LENGTH ->
            emitter.onSuccess(Result.Failure(DrasalinError.CHANNEL_DESC_TOO_LONG))
        else -> emitter.onSuccess(Result.Success(desc))
    }
}
