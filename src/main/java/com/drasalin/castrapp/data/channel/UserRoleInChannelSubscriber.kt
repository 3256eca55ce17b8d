/*
 * Looks up one user's role string under a channel's roles node, once, and emits it as a String
 * Single. When the read is cancelled, the user has no entry, or the stored value is not a String,
 * it emits ChannelRoles.MEMBER, so the Single never errors.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.ChannelRoles
import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class UserRoleInChannelSubscriber(private val channelId: String, private val userId: String) : SingleOnSubscribe<String> {

    override fun subscribe(emitter: SingleEmitter<String>) {
        val ref = FirebaseDatabase.getInstance().reference
        ref.child(DbRefs.CHANNELS.ROLES).child(channelId).child(userId).addListenerForSingleValueEvent(object : ValueEventListener {
            // Errors here are not logged, so nothing records that a MEMBER result came from a
            // failed read.
            override fun onCancelled(p0: DatabaseError?) {
                emitter.onSuccess(ChannelRoles.MEMBER)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                val role = dataSnapshot?.value as? String ?: ChannelRoles.MEMBER
                emitter.onSuccess(role)
            }
        })
    }
}
