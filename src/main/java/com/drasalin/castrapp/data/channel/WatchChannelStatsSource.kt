/*
 * Streams a channel's stats as (channelId, stats) pairs from a value listener on the given
 * reference. The listener goes into a shared holder so that WatchChannelStatsCancel can remove it.
 * Including the channel id lets a consumer that merges several channels' streams tell the results
 * apart.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

import kotlin.jvm.internal.Ref

class WatchChannelStatsSource(
    private val listener: Ref.ObjectRef<ValueEventListener?>,
    private val channelId: String,
    private val ref: DatabaseReference
) : FlowableOnSubscribe<Pair<String, ChannelStatsDTO>> {
    override fun subscribe(emitter: FlowableEmitter<Pair<String, ChannelStatsDTO>>) {

        listener.element = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Logger.e(databaseError.toException(), "DatabaseError")
                // On cancel it emits default stats before completing, so a subscriber still
                // receives one value per channel instead of an error.
                emitter.onNext(Pair(channelId, ChannelStatsDTO()))
                emitter.onComplete()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val statsDTO =
                    dataSnapshot.getValue(ChannelStatsDTO::class.java) ?: ChannelStatsDTO()
                emitter.onNext(Pair(channelId, statsDTO))
            }
        }

        ref.addValueEventListener(listener.element!!)
    }
}
