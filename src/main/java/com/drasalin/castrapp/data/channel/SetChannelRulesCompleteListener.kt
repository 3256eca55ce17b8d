/*
 * Bridges the rules-write task to the Observable: success emits Result.Success then completes,
 * failure errors the stream.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.domain.model.result.Result
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.reactivex.ObservableEmitter

class SetChannelRulesCompleteListener(private val emitter: ObservableEmitter<Result>) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            emitter.onNext(Result.Success(Unit))
            emitter.onComplete()
        } else {
            // Once onError has terminated the emitter, RxJava ignores the following onComplete.
            emitter.onError(task.exception!!)
            emitter.onComplete()
        }
    }
}
