/*
 * Waits for the new channel's name node to appear, then emits Success with the channel id,
 * completes and detaches itself. Empty snapshots are ignored, so the listener stays attached until
 * the name is written or the read is cancelled.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.result.Result
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

class CreateChannelValueListener(
        private val listener: CreateChannelCompleteListener,
        private val task: Task<Void>
) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(
            databaseError.toException(),
            "DatabaseError"
        )
        // The task here is the successful queue write this listener was created after, so its
        // exception is normally null and the database error is emitted.
        listener.emitter.onError(
            task.exception ?: databaseError.toException()
        )
        listener.emitter.onComplete()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists()) {
            listener.emitter.onNext(
                Result.Success(
                    listener.observable.channelId
                )
            )
            listener.emitter.onComplete()
            FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.ALL + "/" + listener.observable.channelId + "/name")
                .removeEventListener(this)
        }
    }
}
