/*
 * Watches a database value and emits it as a Long count.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.google.firebase.database.DataSnapshot
import io.reactivex.BackpressureStrategy

class ChannelMembersWatcher internal constructor(strategy: BackpressureStrategy) : FirebaseRefValueWatcher<Long>(strategy) {
    override fun getValue(dataSnapshot: DataSnapshot): Long {
        // The safe cast means a missing or non-Long value, such as a Double, becomes 0 instead of
        // throwing.
        val count = dataSnapshot.value as? Long
        return count ?: 0
    }
}
