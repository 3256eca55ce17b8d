/*
 * Republishes each Firebase value change on the relay as true when the watched node holds data,
 * and false when it is absent.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxrelay2.PublishRelay
import com.orhanobut.logger.Logger

class BlockedValueListener(
    private val relay: PublishRelay<Boolean>
) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        // Errors are only logged, and the relay gets no value.
        Logger.e(databaseError.toException(), "DatabaseError")
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        relay.accept(dataSnapshot.value != null)
    }
}
