package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class UnblockUserOnSubscribe(
    private val authId: String,
    private val blockedId: String
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        // Completes right after starting the removal without waiting for it, so completion does
        // not confirm the entry is gone.
        FirebaseDatabase.getInstance()
            .getReference("/" + DbRefs.USERS.BLACKLISTS + "/" + authId + "/" + blockedId)
            .removeValue()
        emitter.onComplete()
    }
}
