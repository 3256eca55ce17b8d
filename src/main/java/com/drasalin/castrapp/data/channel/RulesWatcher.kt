/*
 * Maps each snapshot seen by FirebaseRefValueWatcher to a ChannelRulesDTO, so a channel's rules
 * can be watched as a stream.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.google.firebase.database.DataSnapshot

import io.reactivex.BackpressureStrategy

class RulesWatcher(backpressureStrategy: BackpressureStrategy) : FirebaseRefValueWatcher<ChannelRulesDTO>(backpressureStrategy) {
    override fun getValue(dataSnapshot: DataSnapshot): ChannelRulesDTO {
        val channelRulesDTO = dataSnapshot.getValue(ChannelRulesDTO::class.java)
        // getValue gives null when the node is absent, so a channel without rules yields a
        // default-constructed DTO.
        return channelRulesDTO ?: ChannelRulesDTO()
    }
}
