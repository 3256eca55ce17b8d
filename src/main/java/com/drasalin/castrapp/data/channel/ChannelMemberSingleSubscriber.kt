/*
 * Checks once whether a given user id has an entry under a channel's members node and reports the
 * answer as a Boolean Single. The Single never errors: a read error is logged and reported as
 * false, the same answer as for a non-member.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class ChannelMemberSingleSubscriber(private val channelId: String,
                                    private val memberId: String)
    : SingleOnSubscribe<Boolean> {

    override fun subscribe(emitter: SingleEmitter<Boolean>) {
        FirebaseDatabase.getInstance().getReference("/${DbRefs.CHANNELS.MEMBERS}/$channelId/$memberId")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                        Logger.e(p0.toException(), "DatabaseError")
                        emitter.onSuccess(false)
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // exists() is true for any value stored at the path, whatever it holds, so
                        // membership depends only on whether the key is present.
                        emitter.onSuccess(dataSnapshot.exists())
                    }
                })
    }
}
