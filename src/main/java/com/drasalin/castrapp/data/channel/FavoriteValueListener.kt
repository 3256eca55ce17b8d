/*
 * Turns a Firebase value listener into a Flowable of booleans that says whether the watched node
 * holds data. It emits again on every change.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter

class FavoriteValueListener(private val emitter: FlowableEmitter<Boolean>) : ValueEventListener {

    /**
     * Logs the error and ends the stream.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        emitter.onComplete()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // exists() is false when the node is missing or null, so removing the favorite entry emits
        // false and adding it emits true.
        emitter.onNext(dataSnapshot.exists())
    }
}
