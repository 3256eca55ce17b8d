/*
 * Queues a channel-deletion request by writing the user and channel ids under a fresh push key in
 * the delete task queue. DeleteChannelCompleteListener reports whether the write succeeded.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.util.HashMap

class DeleteChannelSingle(
        private val userId: String,
        private val channelId: String
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        // push().key is generated on the device without a network call, giving each request its
        // own entry.
        val taskId = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.QUEUES.TASKS.CHANNEL_DELETE)
                .push().key

        val deleteTask = HashMap<String, Any>()
        deleteTask["userId"]= userId
        deleteTask["channelId"]= channelId

        val childUpdates = HashMap<String, Any>()
        childUpdates["/" + DbRefs.QUEUES.TASKS.CHANNEL_DELETE + "/" + taskId] = deleteTask

        FirebaseDatabase.getInstance().reference
                .updateChildren(childUpdates)
                .addOnCompleteListener(DeleteChannelCompleteListener(emitter))
    }
}
