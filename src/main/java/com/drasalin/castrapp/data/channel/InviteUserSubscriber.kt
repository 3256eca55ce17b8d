/*
 * Queues a channel-invite task by writing a record of the inviting user, the channel and the
 * invited user under a newly generated key in the invite tasks queue. The Single succeeds with
 * Unit once the write completes, or errors with the write's exception.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.util.HashMap

class InviteUserSubscriber(private val userId: String,
                           private val channelId: String,
                           private val invitedId: String)
    : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        // push().key generates a unique, time-ordered key locally without writing anything; the
        // record is stored only by updateChildren below.
        val newTaskKey = FirebaseDatabase.getInstance().getReference("/${DbRefs.QUEUES.TASKS.CHANNEL_INVITE}").push().key
        val newTask = HashMap<String, String>()
        newTask["userId"] = userId
        newTask["channelId"] = channelId
        newTask["invitedId"] = invitedId

        val childUpdates = HashMap<String, Any>()
        // The update path is absolute from the database root, matching the root reference that
        // updateChildren is called on.
        childUpdates["/${DbRefs.QUEUES.TASKS.CHANNEL_INVITE}/$newTaskKey"] = newTask

        FirebaseDatabase.getInstance().reference.updateChildren(childUpdates).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure the exception is both logged and passed to onError, and the return
                // keeps onSuccess from firing as well.
                Logger.e("Channel creation error " + task.exception)
                emitter.onError(task.exception)
                return@addOnCompleteListener
            }
            emitter.onSuccess(Unit)
        }
    }
}
