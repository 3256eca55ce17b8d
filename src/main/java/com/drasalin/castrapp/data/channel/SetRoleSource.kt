/*
 * Asks for a role change by adding a task record to the set-role queue instead of writing the role
 * itself. The record holds the channel, the acting user, the target member and the role. The
 * Single succeeds once the record is written, not once the role is applied.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class SetRoleSource(
        private val channelId: String,
        private val userId: String,
        private val memberId: String,
        private val role: String) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {

        // push() makes a unique, time-ordered key on the client without a network call, so each
        // request gets its own queue entry.
        val taskId = FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.QUEUES.TASKS.CHANNEL_SET_ROLE}")
                .push()
                .key


        val setRoleTaks = mapOf(
                "channelId" to channelId,
                "userId" to userId,
                "memberId" to memberId,
                "role" to role
        )

        val childUpdates = HashMap<String, Any>()

        // The key is an absolute path from the root, which matches the root reference used for
        // updateChildren below.
        childUpdates["/${DbRefs.QUEUES.TASKS.CHANNEL_SET_ROLE}/$taskId"] = setRoleTaks

        val database = FirebaseDatabase.getInstance().reference

        database.updateChildren(childUpdates).addOnCompleteListener(SetRoleCompleteListener(emitter))
    }
}
