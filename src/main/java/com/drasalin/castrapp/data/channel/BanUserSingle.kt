/*
 * Queues a channel-ban request by writing the user, banned user, channel and reason as one record
 * under a fresh push key in the ban task queue. BanUserCompleteListener relays whether that write
 * succeeded.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.util.HashMap

class BanUserSingle(
        private val userId: String,
        private val bannedId: String,
        private val channelId: String,
        private val reason: String
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        // push() makes a new unique key on the device without a network call, so each ban request
        // gets its own queue entry.
        val taskId = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.QUEUES.TASKS.CHANNEL_BAN)
                .push().key

        val banTask = HashMap<String, Any>()
        banTask["userId"]= userId
        banTask["bannedId"]= bannedId
        banTask["channelId"]= channelId
        banTask["reason"]= reason

        val childUpdates = HashMap<String, Any>()
        // The full-path key writes the whole record as one node in the multi-path update.
        childUpdates["/" + DbRefs.QUEUES.TASKS.CHANNEL_BAN + "/" + taskId] = banTask

        FirebaseDatabase.getInstance().reference
                .updateChildren(childUpdates)
                .addOnCompleteListener(BanUserCompleteListener(emitter))
    }
}
