/*
 * Deletes the "channel/warn" child of one channel's entry in the user's feed and in the user's
 * favorites feed, then completes a Single.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class RemoveWarnItemFromFeedSource(
        private val uid: String,
        private val channelId: String
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        val ref = FirebaseDatabase.getInstance().reference
        ref.child(DbRefs.USERS.FEED).child(uid).child(channelId).child("channel").child("warn").removeValue()
                .addOnFailureListener(RemoveWarnItemFeedFailureLogger)
        ref.child(DbRefs.USERS.FEED_FAVORITES).child(uid).child(channelId).child("channel").child("warn").removeValue()
                .addOnFailureListener(RemoveWarnItemFavoritesFailureLogger)
        // Success is signalled at once, without waiting for either removal; a failed removal only
        // reaches the matching logger.
        emitter.onSuccess(Unit)
    }
}
