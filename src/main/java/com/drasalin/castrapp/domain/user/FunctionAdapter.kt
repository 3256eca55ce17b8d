package com.drasalin.castrapp.domain.user

import io.reactivex.functions.Function

/**
 * Class wrapping a block into a [Function] instance, making Rx Kotlin friendly
 */
internal class FunctionAdapter<T : Any, R : Any>(

    private val function: (T) -> R

) : Function<T, R> {

    /**
     * Declared so that Java callers see that the wrapped block may throw.
     */
    @Throws(Exception::class)
    override fun apply(value: T): R {
        return function(value)
    }
}
