/*
 * Writes a channel's new rules as one Observable operation that first emits Result.InProgress.
 * When the public flag changes, it also adds the channel to or removes it from the public channel
 * lists. Only the rules update reports back, through SetChannelRulesCompleteListener, which emits
 * Success or an error. The visibility writes are not awaited, and their failures are not reported.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class SetChannelRulesSource(
        private val currentRules: ChannelRulesDTO,
        private val newRules: ChannelRulesDTO,
        private val channelId: String) : ObservableOnSubscribe<Result> {


    override fun subscribe(emitter: ObservableEmitter<Result>) {

        // InProgress goes out before any database call, so subscribers see it even if a write
        // later fails.
        emitter.onNext(Result.InProgress)

        // Keep the public channel lists in sync when the visibility flag changes
        if (currentRules.public != newRules.public) {
            // Example: false → true writes {"rank": 1000} under the PUBLIC path for this channel
            // and sets ALL/<channelId>/public to true.
            if (newRules.public) {
                FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.CHANNELS.PUBLIC}/$channelId")
                        .setValue(mapOf("rank" to 1000))

                FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.CHANNELS.ALL}/$channelId/public")
                        .setValue(true)
            } else {
                // true → false clears the channel from the public, popular and recent indexes and
                // sets its public flag to false.
                FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.CHANNELS.PUBLIC}/$channelId")
                        .removeValue()

                FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHANNELS.PUBLIC_POPULAR}/$channelId")
                    .removeValue()

                FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHANNELS.PUBLIC_RECENT}/$channelId")
                    .removeValue()

                FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.CHANNELS.ALL}/$channelId/public")
                        .setValue(false)
            }
        }


        val updates = hashMapOf<String, Any>()

        // The whole rules node is replaced with newRules.toMap(); the key is an absolute path, so
        // updateChildren is called on the root reference.
        updates["/${DbRefs.CHANNELS.RULES}/$channelId"] = newRules.toMap()

        val ref = FirebaseDatabase.getInstance().reference

        ref.updateChildren(updates).addOnCompleteListener(SetChannelRulesCompleteListener(emitter))
    }
}
