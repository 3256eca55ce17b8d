/*
 * Cancel action for WatchChannelFavoriteSource. It detaches the listener that the source stored in
 * the shared holder from the same path.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.reactivex.functions.Action

import kotlin.jvm.internal.Ref

class WatchChannelFavoriteCancel(
        private val ref: String,
        private val listener: Ref.ObjectRef<ValueEventListener?>
) : Action {
    override fun run() {
        // This throws if it runs before subscribe has filled the holder; getReference(ref) must
        // name the path the listener was added to.
        FirebaseDatabase.getInstance().getReference(ref).removeEventListener(listener.element!!)
    }
}
