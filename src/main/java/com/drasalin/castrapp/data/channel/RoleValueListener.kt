/*
 * Streams a member's channel role from a Firebase value listener as strings. It reads the role
 * fresh on each data change.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.ChannelRoles
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter

class RoleValueListener(private val emitter: FlowableEmitter<String>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing or non-string value falls back to ChannelRoles.MEMBER, so a member with no
        // stored role still emits a role.
        val role = dataSnapshot.value as? String ?: ChannelRoles.MEMBER
        emitter.onNext(role)
    }
}
