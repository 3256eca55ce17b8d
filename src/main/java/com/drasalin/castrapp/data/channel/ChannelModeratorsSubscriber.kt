/*
 * Reads, once, up to ten entries under a channel's roles node whose value is "moderator", emits
 * each key as a String in a Flowable, then completes. A cancelled read is logged and completes the
 * stream instead of erroring, so callers get whatever keys arrived, possibly none.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class ChannelModeratorsSubscriber(private val channelId: String) : FlowableOnSubscribe<String> {
    override fun subscribe(emitter: FlowableEmitter<String>) {
        // Values under the node are compared as role strings; orderByValue must precede equalTo
        // for the match, and limitToFirst(10) keeps only the first ten matches in value-then-key
        // order.
        FirebaseDatabase.getInstance().getReference("/${DbRefs.CHANNELS.ROLES}/$channelId")
                .orderByValue().equalTo("moderator").limitToFirst(10)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                        Logger.e(p0.toException(), "DatabaseError")
                        emitter.onComplete()
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        dataSnapshot.children.forEach { snapshot ->
                            emitter.onNext(snapshot.key)
                        }
                        emitter.onComplete()
                    }

                })
    }
}
