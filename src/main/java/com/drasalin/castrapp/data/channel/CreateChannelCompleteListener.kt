/*
 * Handles the result of queuing a channel-creation task. On success it watches the new channel's
 * name node through CreateChannelValueListener, which emits once the channel appears. On failure
 * it logs the error and errors the observable.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.result.Result
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.logger.Logger
import io.reactivex.ObservableEmitter

class CreateChannelCompleteListener(
        val observable: CreateChannelObservable,
        val emitter: ObservableEmitter<Result>
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            val valueEventListener = CreateChannelValueListener(
                this,
                task
            )
            val nameRef = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.ALL + "/" + observable.channelId + "/name")
            nameRef.addValueEventListener(valueEventListener)
            // Removing the listener on disposal stops it from firing after the subscriber is gone.
            emitter.setCancellable { nameRef.removeEventListener(valueEventListener) }
        } else {
            Logger.e("Channel creation error " + task.exception)
            // A failed task with no exception throws NullPointerException from this callback
            // instead of emitting an error.
            emitter.onError(task.exception ?: throw NullPointerException())
            emitter.onComplete()
        }
    }
}
