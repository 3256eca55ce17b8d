/*
 * Pushes each stats snapshot into FirebaseUserApi.statsRelay, and uses an empty UserStatsDTO when
 * nothing is stored. A cancelled read is only logged and sends nothing to the relay.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

/**
 * [ValueEventListener] of [UserStatsDTO]
 */
class StatsValueEventListener : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        FirebaseUserApi.statsRelay.accept(dataSnapshot.getValue(UserStatsDTO::class.java)
                ?: UserStatsDTO())
    }

}
