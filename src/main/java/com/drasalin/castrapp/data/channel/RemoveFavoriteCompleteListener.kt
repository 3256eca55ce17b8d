/*
 * Bridges a Firebase task to a Single: completion emits true or false from task.isSuccessful, and
 * never an error.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.reactivex.SingleEmitter

internal class RemoveFavoriteCompleteListener(private val emitter: SingleEmitter<Boolean>)
    : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        emitter.onSuccess(task.isSuccessful)
    }
}
