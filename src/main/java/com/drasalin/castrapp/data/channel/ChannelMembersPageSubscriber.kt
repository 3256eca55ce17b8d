/*
 * Runs a query built by the caller once, emits the key of each returned child as a String, then
 * completes. The query's own ordering and limit decide which members form the page. A read error
 * is logged and ends the stream with completion rather than an error.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * A null startKey means every child of the result is emitted unfiltered.
 */
class ChannelMembersPageSubscriber(private val query: Query, private val startKey: String?) : FlowableOnSubscribe<String> {
    override fun subscribe(emitter: FlowableEmitter<String>) {
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                Logger.e(p0.toException(), "DatabaseError")
                emitter.onComplete()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (startKey != null) {
                    // Skip the entry at the page's start key
                    val list = dataSnapshot.children.filter { it.key != startKey }
                    // Example: with children a, b and c and startKey "a", only b and c are
                    // emitted; if no child has the start key, all of them are.
                    list.forEach { snapshot ->
                        emitter.onNext(snapshot.key)
                    }
                } else {
                    dataSnapshot.children.forEach { snapshot ->
                        emitter.onNext(snapshot.key)
                    }
                }
                emitter.onComplete()
            }

        })
    }
}
