/*
 * Reads the blacklist entry for authId and blockedId once and emits whether it exists. A read
 * error is logged and reported as not blocked, so this Single never fails.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * [SingleOnSubscribe] that returns "true" if user
 * with [blockedId] is blocked for user with [authId]
 * in DB, "false" - otherwise.
 */
internal class IsUserBlockedOnSubscribe(
    private val authId: String,
    private val blockedId: String
) : SingleOnSubscribe<Boolean> {

    override fun subscribe(emitter: SingleEmitter<Boolean>) {
        // The path is the blacklists root, then the blocking user, then the blocked user.
        val ref = FirebaseDatabase.getInstance()
            .getReference("/${DbRefs.USERS.BLACKLISTS}/$authId/$blockedId")
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Logger.e(databaseError.toException(), "DatabaseError")
                emitter.onSuccess(false)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Any stored value, including false, counts as blocked; only an absent node gives
                // false.
                emitter.onSuccess(dataSnapshot.value != null)
            }
        })
    }

}
