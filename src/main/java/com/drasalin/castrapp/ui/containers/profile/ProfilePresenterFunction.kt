/*
 * Adapts a one-argument Kotlin lambda into an RxJava Function by forwarding apply to it.
 */
package com.drasalin.castrapp.ui.containers.profile

import io.reactivex.functions.Function

internal class ProfilePresenterFunction<T, R>(private val function: (t: T) -> R) : Function<T, R> {
    override fun apply(t: T): R = function(t)
}
