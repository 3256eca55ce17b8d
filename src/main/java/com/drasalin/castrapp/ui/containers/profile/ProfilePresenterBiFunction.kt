/*
 * Adapts a two-argument Kotlin lambda into an RxJava BiFunction by forwarding apply to it.
 */
package com.drasalin.castrapp.ui.containers.profile

import io.reactivex.functions.BiFunction

internal class ProfilePresenterBiFunction<T, U, R>(private val function: (t: T, u: U) -> R) : BiFunction<T, U, R> {
    override fun apply(t: T, u: U): R = function(t, u)
}
