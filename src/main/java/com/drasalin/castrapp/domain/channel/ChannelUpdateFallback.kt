/*
 * Error handler that turns any failure into an empty string.
 */
package com.drasalin.castrapp.domain.channel

object ChannelUpdateFallback: io.reactivex.functions.Function<Throwable, String> {
    override fun apply(t: Throwable): String {
        return ""
    }
}
