/*
 * Turns a one-time feed read into a Boolean: true when the snapshot has at least one child, and
 * false when it has none or the read is cancelled.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter

class FeedHasItemListener(private val emitter: SingleEmitter<Boolean>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        // A cancelled read is logged and then reported as false, so callers get the same answer as
        // for an empty feed.
        Logger.e(databaseError.toException(), "DatabaseError")
        emitter.onSuccess(false)
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // With the limitToFirst(1) query used by FeedHasItemSubscribe, childrenCount here is
        // either 0 or 1.
        emitter.onSuccess(dataSnapshot.childrenCount > 0)
    }

}
