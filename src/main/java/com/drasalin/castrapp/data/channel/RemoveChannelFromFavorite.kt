/*
 * Clears a channel's favorite status for a user and reports through a Single<Boolean> whether the
 * write succeeded.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class RemoveChannelFromFavorite(private val userId: String,
                                                     private val channelId: String)
    : SingleOnSubscribe<Boolean> {
    override fun subscribe(emitter: SingleEmitter<Boolean>) {
        // Both paths go into one updateChildren call so they apply together. The null deletes the
        // favorites-feed entry, while the channel's favorite flag is set to false rather than
        // removed.
        val updates = HashMap<String, Any?>()
        updates["/${DbRefs.USERS.CHANNELS}/$userId/$channelId/favorite"] = false
        updates["/${DbRefs.USERS.FEED_FAVORITES}/$userId/$channelId"] = null

        FirebaseDatabase.getInstance().reference.updateChildren(updates)
            .addOnCompleteListener(RemoveFavoriteCompleteListener(emitter))
    }
}
