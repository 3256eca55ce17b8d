/*
 * Loads a channel's record once from the all-channels node and delivers it through a Single as a
 * pair of the channel id and a ChannelItemDTO. Neither a missing record nor a read error fails the
 * Single; both yield the id paired with a default-constructed DTO.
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

class ChannelItemSubscriber(private val channelId: String) : SingleOnSubscribe<Pair<String, ChannelItemDTO>> {
    override fun subscribe(emitter: SingleEmitter<Pair<String, ChannelItemDTO>>) {
        FirebaseDatabase.getInstance().getReference("/${DbRefs.CHANNELS.ALL}/$channelId")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                        Logger.e(p0.toException(), "DatabaseError")
                        // This path calls onSuccess, not onError, so the subscriber cannot tell a
                        // failed read from an empty channel.
                        emitter.onSuccess(Pair(channelId, ChannelItemDTO()))
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // getValue returns null when nothing is stored at the path, for example an
                        // unknown channel id, and the elvis then falls back to an empty DTO.
                        val channel = dataSnapshot.getValue(ChannelItemDTO::class.java) ?: ChannelItemDTO()
                        emitter.onSuccess(Pair(channelId, channel))
                    }

                })
    }
}
