package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.user.AuthUserProfile

internal object UserMessageInputWithProfile : io.reactivex.functions.BiFunction<
        Triple<String, Media?, List<String>>, AuthUserProfile,
        Pair<Triple<String, Media?, List<String>>, AuthUserProfile>
> {
    /**
     * Keeps the input triple intact and puts the profile second, the layout
     * SendUserMessageWithProfile unpacks.
     */
    override fun apply(inputTriple: Triple<String, Media?, List<String>>, profile: AuthUserProfile) = inputTriple to profile
}
