/*
 * Rx filter that passes every MagicWord except Configure, Invite and Feedback, which are dropped.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.MagicWord
import io.reactivex.functions.Predicate

object MagicWordPredicate : Predicate<MagicWord> {

    override fun test(it: MagicWord): Boolean {
        return it != MagicWord.Configure
                && it != MagicWord.Invite
                && it != MagicWord.Feedback
    }
}
