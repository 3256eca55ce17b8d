/*
 * Opens a live stream of a user's stats and emits an empty DTO first and then every database
 * update. The newest subscription for a userId takes over: its listener replaces the one stored in
 * FirebaseUserApi.mLastUserStatsListeners, and on cancel it detaches itself and clears the map
 * entry only while that entry still points to it.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class UserStatsFlowableSubscribe(private val userId: String) : FlowableOnSubscribe<UserStatsDTO> {

    override fun subscribe(emitter: FlowableEmitter<UserStatsDTO>) {
        // Gives subscribers a placeholder at once, before the first snapshot arrives.
        emitter.onNext(UserStatsDTO())
        val listener = UserStatsFlowableListener(emitter)
        // Replace the listener previously registered for this user, if any
        val currentListener = FirebaseUserApi.mLastUserStatsListeners[userId]
        val ref = FirebaseDatabase.getInstance().getReference("/" + DbRefs.USERS.STATS + "/" + userId)
        if (currentListener != null) {
            // The replaced subscription stops getting updates but is neither completed nor failed.
            ref.removeEventListener(currentListener)
        }
        ref.addValueEventListener(listener)
        FirebaseUserApi.mLastUserStatsListeners[userId] = listener
        emitter.setCancellable {
            ref.removeEventListener(listener)
            // The identity check keeps a newer subscription's entry in place when an older,
            // already replaced subscription is cancelled later.
            if (FirebaseUserApi.mLastUserStatsListeners[userId] === listener) {
                FirebaseUserApi.mLastUserStatsListeners.remove(userId)
            }
        }
    }
}
