/*
 * Completes the set-role Single when the queue write succeeds; on failure it logs and passes the
 * task's exception on as an error.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter

class SetRoleCompleteListener(private val emitter: SingleEmitter<Unit>) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            emitter.onSuccess(Unit)
        } else {
            Logger.e("Channel creation error ${task.exception}")
            emitter.onError(task.exception)
        }
    }
}
