/*
 * Asks for a user to be warned by adding a task record, with the channel, acting user, warned user
 * and reason, to the channel-warn queue. The Single finishes when WarnUserCompleteListener sees
 * the write complete.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class WarnUserSource(
    private val channelId: String,
    private val userId: String,
    private val warnedId: String,
    private val reason: String
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {

        // push().key is made on the client, so it gives a fresh queue key without a server round
        // trip.
        val taskId = FirebaseDatabase.getInstance()
            .getReference("/${DbRefs.QUEUES.TASKS.CHANNEL_WARN}")
            .push()
            .key


        val warnUserTask = mapOf(
            "channelId" to channelId,
            "userId" to userId,
            "warnedId" to warnedId,
            "reason" to reason
        )

        val childUpdates = HashMap<String, Any>()

        // The key is an absolute path from the root, so it must match the root reference that
        // updateChildren is called on.
        childUpdates["/${DbRefs.QUEUES.TASKS.CHANNEL_WARN}/$taskId"] = warnUserTask

        val database = FirebaseDatabase.getInstance().reference

        database.updateChildren(childUpdates).addOnCompleteListener(WarnUserCompleteListener(emitter))
    }
}
