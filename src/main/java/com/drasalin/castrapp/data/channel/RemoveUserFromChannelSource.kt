package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Removes the member entry of uid under this channel's members node, then completes the Single.
 */
class RemoveUserFromChannelSource(private val uid: String, private val channelId: String) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        val ref = FirebaseDatabase.getInstance().reference
        ref.child(DbRefs.CHANNELS.MEMBERS).child(channelId).child(uid).removeValue()
                .addOnFailureListener(RemoveUserFromChannelFailureListener)

        emitter.onSuccess(Unit)
    }
}
