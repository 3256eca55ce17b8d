/*
 * Deletes the invite stored under a channel's entry in a user's feed and favorites feed, as the
 * body of a Single<Unit>.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class RemoveFeedInvite(private val uid: String,
                                                private val channelId: String)
    : SingleOnSubscribe<Unit> {
    override fun subscribe(emitter: SingleEmitter<Unit>) {
        FirebaseDatabase.getInstance().reference.run {
            // Only the channel/invite child is removed and the rest of the feed entry stays. Each
            // removal runs on its own and logs its own failure.
            child(DbRefs.USERS.FEED)
                .child(uid)
                .child(channelId)
                .child("channel")
                .child("invite")
                .removeValue().addOnFailureListener(RemoveInviteFromFeedFailureListener)

            child(DbRefs.USERS.FEED_FAVORITES)
                .child(uid)
                .child(channelId)
                .child("channel")
                .child("invite")
                .removeValue().addOnFailureListener(RemoveInviteFromFavoritesFailureListener)
            // Success is emitted right away without waiting for either task, so a failed removal
            // never reaches the subscriber.
            emitter.onSuccess(Unit)
        }
    }
}
