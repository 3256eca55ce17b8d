/*
 * On each subscription, creates a listener that forwards values to that subscription's emitter,
 * stores it in the shared holder and then registers it on the database reference; a later
 * subscription overwrites the stored listener.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

import kotlin.jvm.internal.Ref

internal class LastMessageIdFlowableOnSubscribe(
    private val listener: Ref.ObjectRef<ValueEventListener>,
    private val ref: DatabaseReference
) : FlowableOnSubscribe<String> {

    override fun subscribe(emitter: FlowableEmitter<String>) {
        listener.element = LastMessageIdValueListener(emitter) as ValueEventListener
        ref.addValueEventListener(listener.element as ValueEventListener)
    }
}
