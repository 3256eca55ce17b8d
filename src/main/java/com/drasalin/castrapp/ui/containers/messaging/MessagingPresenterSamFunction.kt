/*
 * Adapts a Kotlin one-argument function to an RxJava Function and returns its result.
 */
package com.drasalin.castrapp.ui.containers.messaging

internal class MessagingPresenterSamFunction(
        private val function: Function1<Any, Any?>
): io.reactivex.functions.Function<Any, Any?> {
    override fun apply(t: Any) = function.invoke(t)
}
