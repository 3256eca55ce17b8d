/*
 * Closed set of magic-word kinds; only At carries data, the Author it refers to, and the rest are
 * singletons.
 */
package com.drasalin.castrapp.domain.model.message

sealed class MagicWord() {
    data class At(val author: Author) : MagicWord()
    object Feedback : MagicWord()
    object Joke : MagicWord()
    object Position : MagicWord()
    object Quote : MagicWord()
    object SpeedClick : MagicWord()

    object Configure : MagicWord()
    object Invite : MagicWord()
}
