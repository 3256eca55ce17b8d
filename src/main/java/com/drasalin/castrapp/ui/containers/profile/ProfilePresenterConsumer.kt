/*
 * Adapts a one-argument Kotlin lambda into an RxJava Consumer by forwarding each value to it.
 */
package com.drasalin.castrapp.ui.containers.profile

import io.reactivex.functions.Consumer

internal class ProfilePresenterConsumer<T>(private val function: (t: T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        function(t)
    }
}
