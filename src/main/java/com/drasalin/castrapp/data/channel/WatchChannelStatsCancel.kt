/*
 * Cancel action for WatchChannelStatsSource; it removes the held listener from the same
 * DatabaseReference it was added to.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.reactivex.functions.Action

import kotlin.jvm.internal.Ref

class WatchChannelStatsCancel(
    private val ref: DatabaseReference,
    private val listener: Ref.ObjectRef<ValueEventListener?>
) : Action {
    override fun run() {
        // This throws if the holder is still empty, that is, if subscribe has not run.
        ref.removeEventListener(listener.element!!)
    }
}
