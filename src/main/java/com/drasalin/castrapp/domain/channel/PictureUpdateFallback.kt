package com.drasalin.castrapp.domain.channel

object PictureUpdateFallback: io.reactivex.functions.Function<Throwable, String> {
    /**
     * Any error is replaced with an empty string rather than propagated.
     */
    override fun apply(t: Throwable): String {
        return ""
    }
}
