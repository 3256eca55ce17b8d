/*
 * Answers false for every throwable, whatever its type or message.
 */
package com.drasalin.castrapp.domain.channel

import io.reactivex.functions.Function

internal object CreateChannelErrorPredicate : Function<Throwable, Boolean> {
    override fun apply(t: Throwable) = false
}
