/*
 * Deletes one blacklist entry when the Completable is subscribed. The path is the blacklists root
 * from DbRefs followed by authId and blockedId, so authId "a1" and blockedId "b2" address that
 * root's a1/b2 child. Each subscription issues a new removal.
 */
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
        // Completes once the removal succeeds, and reports an error if it fails.
        FirebaseDatabase.getInstance()
            .getReference("/" + DbRefs.USERS.BLACKLISTS + "/" + authId + "/" + blockedId)
            .removeValue()
            .addOnSuccessListener { emitter.onComplete() }
            .addOnFailureListener { e -> emitter.onError(e) }
    }
}
