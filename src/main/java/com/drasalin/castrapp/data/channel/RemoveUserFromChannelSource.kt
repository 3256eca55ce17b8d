package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Completes the Single for a member entry under the channel members node, keyed by uid.
 */
class RemoveUserFromChannelSource(private val uid: String) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        val ref = FirebaseDatabase.getInstance().reference
        ref.child(DbRefs.CHANNELS.MEMBERS).child(uid).removeValue()
                .addOnFailureListener(RemoveUserFromChannelFailureListener)

        emitter.onSuccess(Unit)
    }
}
