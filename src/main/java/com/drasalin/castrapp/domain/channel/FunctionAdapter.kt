/*
 * Wraps a one-argument Kotlin lambda as an RxJava Function.
 */
package com.drasalin.castrapp.domain.channel

import io.reactivex.functions.Function

internal class FunctionAdapter(private val function: (Any) -> Any) : Function<Any, Any> {
    override fun apply(t: Any): Any = function(t)
}
