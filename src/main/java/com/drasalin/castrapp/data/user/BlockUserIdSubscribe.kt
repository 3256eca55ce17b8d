/*
 * Marks blockedId as blocked for authId by writing true at the blacklist path for that pair, then
 * completes the Completable.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class BlockUserIdSubscribe(private val authId: String, private val blockedId: String) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        FirebaseDatabase.getInstance().getReference("/" + DbRefs.USERS.BLACKLISTS + "/" + authId + "/" + blockedId)
                .setValue(true)

        // Completion is signalled once setValue has been issued, and the Task that setValue
        // returns is not observed, so completion does not depend on the write's result.
        emitter.onComplete()
    }
}
