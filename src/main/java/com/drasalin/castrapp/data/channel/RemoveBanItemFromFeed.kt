/*
 * Deletes a channel's whole entry from a user's feed and favorites feed, as the body of a
 * Single<Unit>.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class RemoveBanItemFromFeed(private val uid: String,
                                                private val channelId: String)
    : SingleOnSubscribe<Unit> {
    override fun subscribe(emitter: SingleEmitter<Unit>) {
        // Both removals start without waiting on each other. Success is emitted at once, so the
        // Single finishes before either write does, and failures only reach the logging listeners.
        FirebaseDatabase.getInstance().reference.run {
            child(DbRefs.USERS.FEED)
                .child(uid)
                .child(channelId)
                .removeValue().addOnFailureListener(RemoveBanFromFeedFailureListener)

            child(DbRefs.USERS.FEED_FAVORITES)
                .child(uid)
                .child(channelId)
                .removeValue().addOnFailureListener(RemoveBanFromFavoritesFailureListener)
            emitter.onSuccess(Unit)
        }
    }
}
