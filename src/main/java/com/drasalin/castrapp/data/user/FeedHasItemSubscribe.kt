/*
 * Checks whether a user's feed of the given type holds any item by reading at most one child under
 * feedType.ref plus the user id, and lets FeedHasItemListener emit the Boolean answer.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.user.feed.FeedType
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class FeedHasItemSubscribe(private val feedType: FeedType, private val userId: String) : SingleOnSubscribe<Boolean> {

    override fun subscribe(emitter: SingleEmitter<Boolean>) {
        // limitToFirst(1) limits the download to a single child, which is enough for an existence
        // check.
        FirebaseDatabase.getInstance().getReference(feedType.ref + "/" + userId).limitToFirst(1)
                .addListenerForSingleValueEvent(FeedHasItemListener(emitter))
    }
}
