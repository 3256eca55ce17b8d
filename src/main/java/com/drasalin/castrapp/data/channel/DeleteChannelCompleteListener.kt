/*
 * Turns a Firebase task's completion into a Unit single: success on a successful task, otherwise
 * the task's exception is logged and passed on as the error.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.orhanobut.logger.Logger
import io.reactivex.SingleEmitter

class DeleteChannelCompleteListener (
        private val emitter: SingleEmitter<Unit>
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            emitter.onSuccess(Unit)
        } else {
            Logger.e("Channel creation error " + task.exception)
            emitter.onError(task.exception)
        }
    }
}
