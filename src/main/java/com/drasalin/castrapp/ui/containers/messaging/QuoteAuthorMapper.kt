/*
 * Turns a MagicWord.At into an InputAction.QuoteAuthor that carries only that word's author. All
 * other fields of the word are dropped.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.ui.containers.messaging.input.InputAction

import io.reactivex.functions.Function

internal object QuoteAuthorMapper : Function<MagicWord.At, InputAction.QuoteAuthor> {
    override fun apply(it: MagicWord.At): InputAction.QuoteAuthor =
        InputAction.QuoteAuthor(it.author)
}
