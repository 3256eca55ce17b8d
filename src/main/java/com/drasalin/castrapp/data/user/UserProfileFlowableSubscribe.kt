/*
 * Opens a live stream of a user's profile: it emits an empty DTO first, attaches a value listener
 * to the profile node and records it in FirebaseUserApi.mLastUserProfileListeners, so only the
 * newest subscription per user keeps listening.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class UserProfileFlowableSubscribe(private val userId: String) : FlowableOnSubscribe<UserProfileDTO> {

    override fun subscribe(emitter: FlowableEmitter<UserProfileDTO>) {
        // This item is emitted before any database data arrives, so subscribers get a value at
        // once.
        emitter.onNext(UserProfileDTO())
        val listener = UserProfileFlowableListener(emitter)
        // Replace the listener previously registered for this user, if any
        val currentListener = FirebaseUserApi.mLastUserProfileListeners[userId]
        val ref = FirebaseDatabase.getInstance().getReference("/" + DbRefs.USERS.PROFILES + "/" + userId)
        if (currentListener != null) {
            // An earlier subscription for the same userId stops receiving updates here, but its
            // Flowable is not completed.
            ref.removeEventListener(currentListener)
        }
        ref.addValueEventListener(listener)
        FirebaseUserApi.mLastUserProfileListeners[userId] = listener
        // On cancel only this listener is detached, and the map entry for userId stays as it is.
        emitter.setCancellable { ref.removeEventListener(listener) }
    }
}
