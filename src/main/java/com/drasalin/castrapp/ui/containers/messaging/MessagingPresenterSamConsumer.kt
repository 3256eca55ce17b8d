/*
 * Adapts a Kotlin one-argument function to an RxJava Consumer and discards its result.
 */
package com.drasalin.castrapp.ui.containers.messaging

internal class MessagingPresenterSamConsumer(
        private val function: Function1<Any, Any?>
): io.reactivex.functions.Consumer<Any> {
    override fun accept(t: Any) { function.invoke(t) }
}
