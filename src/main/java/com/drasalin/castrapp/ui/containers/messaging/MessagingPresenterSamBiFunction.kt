/*
 * Adapts a Kotlin two-argument function to an RxJava BiFunction, returning whatever the wrapped
 * function returns.
 */
package com.drasalin.castrapp.ui.containers.messaging

import io.reactivex.functions.BiFunction

internal class MessagingPresenterSamBiFunction(
        private val function: Function2<Any, Any, Any?>
): BiFunction<Any, Any, Any?> {
    override fun apply(first: Any, second: Any) = function.invoke(first, second)
}
