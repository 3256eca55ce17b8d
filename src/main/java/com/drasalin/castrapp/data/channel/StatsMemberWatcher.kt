/*
 * Watches a location and maps its data into ChannelStatsMemberDTO. When nothing is stored there it
 * uses a default-constructed instance, so no null is emitted.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.google.firebase.database.DataSnapshot
import io.reactivex.BackpressureStrategy

class StatsMemberWatcher internal constructor(strategy: BackpressureStrategy) : FirebaseRefValueWatcher<ChannelStatsMemberDTO>(strategy) {
    override fun getValue(dataSnapshot: DataSnapshot): ChannelStatsMemberDTO {
        return dataSnapshot.getValue(ChannelStatsMemberDTO::class.java) ?: ChannelStatsMemberDTO()
    }
}
