/*
 * Adds the channel to, or removes it from, the given user's favorites depending on the flag fixed
 * at construction. It returns the Single from FirebaseChannelApi.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single

class FavoriteToggle(
    private val isFavorite: Boolean,
    private val context: MessagingContext
): io.reactivex.functions.Function<AuthUser, Single<Boolean>> {

    override fun apply(t: AuthUser): Single<Boolean> {

        // True adds, false removes. Either way the context must be a MessagingContext.Channel, or
        // the cast throws ClassCastException when apply runs, not at construction.
        return if(isFavorite)
            FirebaseChannelApi.addChannelToFavorite(
                t.uid,
                (context as MessagingContext.Channel).channelId
            )
        else
            FirebaseChannelApi.removeChannelFromFavorite(
                t.uid,
                (context as MessagingContext.Channel).channelId
            )
    }
}
