package com.drasalin.castrapp.domain.user

import io.reactivex.functions.BiFunction

/**
 * Class wrapping a block into a [BiFunction] instance, making Rx Kotlin friendly
 */
internal class BiFunctionAdapter<T : Any, U : Any, R : Any>(

    private val function: (T, U) -> R

) : BiFunction<T, U, R> {

    /**
     * Delegates unchanged, so exceptions thrown by the block reach Rx as errors.
     */
    override fun apply(t: T, u: U): R {
        return function(t, u)
    }
}
