/*
 * Pushes each profile snapshot into FirebaseUserApi.profileRelay, and uses an empty UserProfileDTO
 * when the node is missing. A cancelled read is only logged and sends nothing to the relay.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

/**
 * [ValueEventListener] of [UserProfileDTO]
 */
class ProfileValueEventListener : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        FirebaseUserApi.profileRelay.accept(dataSnapshot.getValue(UserProfileDTO::class.java)
                ?: UserProfileDTO())
    }

}
