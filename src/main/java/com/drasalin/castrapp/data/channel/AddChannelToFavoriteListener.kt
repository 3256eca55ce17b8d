/*
 * Bridges a Firebase task's completion to an RxJava single, emitting true or false by the task's
 * outcome and never an error.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.reactivex.SingleEmitter

class AddChannelToFavoriteListener (private val emitter: SingleEmitter<Boolean>):
    OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        emitter.onSuccess(task.isSuccessful)
    }
}
