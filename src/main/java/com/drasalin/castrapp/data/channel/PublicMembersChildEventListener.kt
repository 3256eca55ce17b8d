/*
 * Pushes the key of each child added under the listened reference into the shared public-members
 * relay on FirebaseChannelApi. Changes, removals and moves are ignored, and a cancellation is only
 * logged.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.orhanobut.logger.Logger

class PublicMembersChildEventListener internal constructor() : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Firebase also calls this once for each existing child when the listener is attached. The
        // relay therefore gets the current keys before later additions, but it never hears of
        // removals.
        FirebaseChannelApi.mPublicMembersRelay.accept(dataSnapshot.key)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {

    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
    }
}
