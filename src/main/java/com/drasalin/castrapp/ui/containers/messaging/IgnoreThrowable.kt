/*
 * Error consumer for RxJava subscriptions that drops every Throwable without acting on it.
 */
package com.drasalin.castrapp.ui.containers.messaging

import io.reactivex.functions.Consumer

internal object IgnoreThrowable : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are swallowed.
    }
}
