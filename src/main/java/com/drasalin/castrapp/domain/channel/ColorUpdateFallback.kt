package com.drasalin.castrapp.domain.channel

/**
 * Error handler that turns any failure into an empty string.
 */
object ColorUpdateFallback: io.reactivex.functions.Function<Throwable, String> {
    override fun apply(t: Throwable): String {
        return ""
    }
}
