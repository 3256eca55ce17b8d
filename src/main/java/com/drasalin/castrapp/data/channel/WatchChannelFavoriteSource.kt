/*
 * Starts watching a favorite flag at the given path for each subscription. The listener it creates
 * goes into a shared holder that WatchChannelFavoriteCancel reads later.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

import kotlin.jvm.internal.Ref

class WatchChannelFavoriteSource(
        private val listener: Ref.ObjectRef<ValueEventListener?>,
        private val ref: String) : FlowableOnSubscribe<Boolean> {

    override fun subscribe(emitter: FlowableEmitter<Boolean>) {

        // A new listener per subscription replaces the held one, so the cancel action removes only
        // the latest.
        listener.element = FavoriteValueListener(emitter)

        FirebaseDatabase.getInstance()
                .getReference(ref)
                .addValueEventListener(listener.element!!)
    }
}
