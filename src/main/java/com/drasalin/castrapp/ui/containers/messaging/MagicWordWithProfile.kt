/*
 * RxJava BiFunction that pairs a magic word with a profile, magic word first, which is the order
 * SendMagicWordWithProfile unpacks.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.user.AuthUserProfile

internal object MagicWordWithProfile : io.reactivex.functions.BiFunction<MagicWord, AuthUserProfile, Pair<MagicWord, AuthUserProfile>> {
    override fun apply(mw: MagicWord, profile: AuthUserProfile) = mw to profile
}
