/*
 * Reads one numeric value at a database path supplied by the caller, once, and emits it as a Long
 * Single. A read error, an absent node or a value that is not a Long all yield 0, so the Single
 * never errors.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class MemberMessagesCountSubscriber(val ref: String) : SingleOnSubscribe<Long> {
    override fun subscribe(emitter: SingleEmitter<Long>) {
        FirebaseDatabase.getInstance().getReference(ref).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                Logger.e(p0.toException(), "DatabaseError")
                emitter.onSuccess(0)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Whole numbers come back from the database as Long; a stored value such as 3.5
                // arrives as a Double, fails the as? cast and becomes 0.
                emitter.onSuccess(dataSnapshot.value as? Long ?: 0)
            }
        })
    }
}
