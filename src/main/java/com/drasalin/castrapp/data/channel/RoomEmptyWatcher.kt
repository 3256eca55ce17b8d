/*
 * Watches a counter and emits true when it is zero or absent.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.google.firebase.database.DataSnapshot
import io.reactivex.BackpressureStrategy

class RoomEmptyWatcher internal constructor(strategy: BackpressureStrategy) : FirebaseRefValueWatcher<Boolean>(strategy) {
    override fun getValue(dataSnapshot: DataSnapshot): Boolean {
        // The nullable cast lets a deleted counter read as empty. A non-Long value, such as a
        // Double, throws ClassCastException.
        val count = dataSnapshot.value as Long?
        return (count ?: 0L) == 0L
    }
}
