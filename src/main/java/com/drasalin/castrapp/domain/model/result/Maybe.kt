/*
 * Optional value: Just wraps any value and Nothing is the single empty case; Maybe has no type
 * parameter, so reading Just.value needs a cast.
 */
package com.drasalin.castrapp.domain.model.result

sealed class Maybe {
    data class Just<out T>(val value: T) : Maybe()
    object Nothing : Maybe()
}
