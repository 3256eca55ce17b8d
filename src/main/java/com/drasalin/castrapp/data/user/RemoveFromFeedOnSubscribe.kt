/*
 * Deletes one item id from a user's all, chats and favorites feeds by issuing three separate
 * removals.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.user.feed.FeedType
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

/**
 * Removes feed item from all feed types and completes
 * without waiting for the removals to finish
 */
internal class RemoveFromFeedOnSubscribe(
    private val userId: String,
    private val itemId: String
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        FirebaseDatabase.getInstance()
            .getReference("/${FeedType.ALL.ref}/$userId/$itemId")
            .removeValue()
        FirebaseDatabase.getInstance()
            .getReference("/${FeedType.CHATS.ref}/$userId/$itemId")
            .removeValue()
        FirebaseDatabase.getInstance()
            .getReference("/${FeedType.FAVORITES.ref}/$userId/$itemId")
            .removeValue()
        // Completion is signalled right after the removals are queued. Subscribers learn nothing
        // of a failed delete, and the three deletions are not applied as one write.
        emitter.onComplete()
    }

}
