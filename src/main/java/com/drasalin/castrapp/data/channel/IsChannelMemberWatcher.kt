/*
 * Watches a database location and emits true while any value exists there. It emits false once the
 * location is absent.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.google.firebase.database.DataSnapshot
import io.reactivex.BackpressureStrategy

class IsChannelMemberWatcher internal constructor(strategy: BackpressureStrategy) : FirebaseRefValueWatcher<Boolean>(strategy) {
    override fun getValue(dataSnapshot: DataSnapshot): Boolean {
        return dataSnapshot.exists()
    }
}
