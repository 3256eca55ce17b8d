/*
 * Stores a feed item's expanded state as a boolean in its "open" child, for the given feed type
 * and user.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.user.feed.FeedType
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class SetFeedItemExpandedOnSubscribe(
    private val feedType: FeedType,
    private val userId: String,
    private val feedItemId: String,
    private val isExpanded: Boolean
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        FirebaseDatabase.getInstance()
            .getReference("/${feedType.ref}/$userId/$feedItemId/open")
            .setValue(isExpanded)
        // Completes as soon as the write is queued, not when the server confirms it.
        emitter.onComplete()
    }

}
