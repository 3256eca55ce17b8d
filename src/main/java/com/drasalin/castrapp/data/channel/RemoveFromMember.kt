/*
 * Deletes a member's entry under a channel's members path, as the body of a Completable.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class RemoveFromMember(private val channelId: String,
                                                private val memberId: String)
    : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        FirebaseDatabase.getInstance().getReference("/${DbRefs.CHANNELS.MEMBERS}/$channelId/$memberId")
                .removeValue()
        // Completes as soon as the delete starts. No listener is attached, so a failed delete is
        // not reported.
        emitter.onComplete()
    }
}
