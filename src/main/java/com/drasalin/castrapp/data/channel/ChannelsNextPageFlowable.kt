/*
 * Reads one page of channel ids and ranks from a Firebase list ordered by the rank child, starting
 * at a given rank. Each entry is emitted as an id-rank pair before the flowable completes. Paging
 * resumes from the previous page's last rank and id. Because startAt is inclusive, that last item
 * comes back again and is dropped by its id.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.commons.constants.Constants
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import kotlin.Pair

class ChannelsNextPageFlowable(
        private val ref: String,
        private val startRank: Double,
        private val lastId: String
) : FlowableOnSubscribe<Pair<String, Double>> {

    override fun subscribe(emitter: FlowableEmitter<Pair<String, Double>>) {
        FirebaseDatabase.getInstance()
                .getReference(ref)
                .orderByChild("rank")
                .startAt(startRank)
                .limitToFirst(Constants.Discovery.PAGE_SIZE + 1)
                .addListenerForSingleValueEvent(object :
                        ValueEventListener {
                    // On cancel the error is logged and the page ends empty.
                    override fun onCancelled(databaseError: DatabaseError) {
                        Logger.e(databaseError.toException(),
                                "DatabaseError")
                        emitter.onComplete()
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        dataSnapshot.children
                                .filterNot { it.key == lastId }
                                .forEach {
                                    emitter.onNext(
                                            Pair(it.key,
                                                    when(val rank = it.child("rank").value) {
                                                        is Long -> rank.toDouble()
                                                        is Double -> rank
                                                        else -> startRank
                                                    }
                                            )
                                    )
                                }
                        emitter.onComplete()
                    }
                })
    }
}
