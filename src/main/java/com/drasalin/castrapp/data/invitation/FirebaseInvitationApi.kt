/*
 * Queues invitation work by writing task entries under task queue paths in the Realtime Database.
 * acceptInvitation writes a task under a fresh push key and watches that task's _state child,
 * emitting true or false once processing ends. registerInvitation only writes its task and
 * completes when the write finishes. Each task is written with a single multi-path updateChildren
 * call.
 */
package com.drasalin.castrapp.data.invitation

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.Single

object FirebaseInvitationApi {

    /**
     * Emits true only after the state has been seen as in progress and then changes to any other
     * value. It emits false on a failed state, a cancelled listener or a failed write. For
     * example, in_progress followed by a removed state gives true, while a missing state before
     * in_progress is ignored.
     */
    fun acceptInvitation(userId: String, invitationId: String): Single<Boolean> {
        // The key is made outside create, so the cleanup in doFinally builds the same _state path.
        val taskId = FirebaseDatabase.getInstance().getReference(
            "/${DbRefs.QUEUES.TASKS.INVITATION_ACCEPT}").push().key

        // Holds the listener so doFinally can detach it once the Single succeeds or is disposed.
        var listener: ValueEventListener? = null

        return Single.create<Boolean> { emitter ->
            val acceptInvitationTask = hashMapOf<String, Any>(
                "userId" to userId,
                "invitationId" to invitationId
            )

            val childUpdates = hashMapOf<String, Any>()
            childUpdates["/${DbRefs.QUEUES.TASKS.INVITATION_ACCEPT}/$taskId"] = acceptInvitationTask

            // Prevents the initial empty state, seen before processing starts, from counting as
            // completion.
            var isStarted = false

            val valueListener = object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Logger.e(databaseError.toException(), "DatabaseError")
                    emitter.onSuccess(false)
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing or non-string state becomes the empty string and falls into the
                    // else branch.
                    when (dataSnapshot.value as? String ?: "") {
                        "invitation_accept_in_progress" -> {
                            isStarted = true
                        }
                        "invitation_accept_failed" -> {
                            emitter.onSuccess(false)
                        }
                        else -> {
                            if (isStarted) {
                                emitter.onSuccess(true)
                            }
                        }
                    }
                }
            }.also {
                listener = it
            }

            // The listener is attached before the task is written, so state changes caused by the
            // write reach it.
            FirebaseDatabase.getInstance().getReference(
                "/${DbRefs.QUEUES.TASKS.INVITATION_ACCEPT}/$taskId/_state")
                .addValueEventListener(valueListener)

            // Only a failed write ends the Single here; a successful write leaves the result to
            // the _state listener.
            FirebaseDatabase.getInstance().reference.updateChildren(childUpdates).addOnCompleteListener { task ->
                if (task.isSuccessful.not()) {
                    Logger.e("Accept invitation error " + task.exception)
                    emitter.onSuccess(false)
                }
            }
        }
            .doFinally {
                listener?.let {
                    FirebaseDatabase.getInstance().getReference(
                        "/${DbRefs.QUEUES.TASKS.INVITATION_ACCEPT}/$taskId/_state")
                        .removeEventListener(it)
                }
            }
    }

    fun registerInvitation(userId: String,
                           channelId: String?,
                           invitationIds: List<String>): Single<Unit> {

        // Unlike acceptInvitation, a failed write is reported as an error rather than false, and
        // no task state is watched.
        return Single.create<Unit> { emitter ->

            val taskId = FirebaseDatabase.getInstance().getReference(
                "/${DbRefs.QUEUES.TASKS.INVITATION_REGISTER}").push().key

            val registerInvitationTask = hashMapOf<String, Any>().apply {
                // A null channelId leaves the key out of the task entirely.
                channelId?.let { put("channelId", it) }
                put("userId", userId)
                put("invitationIds", invitationIds)
            }

            val childUpdates = hashMapOf<String, Any>()
            childUpdates["/${DbRefs.QUEUES.TASKS.INVITATION_REGISTER}/$taskId"] = registerInvitationTask

            FirebaseDatabase.getInstance().reference.updateChildren(childUpdates).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onSuccess(Unit)
                } else {
                    Logger.e("Register invitation error " + task.exception)
                    emitter.onError(task.exception)
                }
            }
        }
    }
}
