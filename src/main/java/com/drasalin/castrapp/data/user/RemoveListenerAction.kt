/*
 * Detaches from the database reference whatever listener the shared holder stores when this runs,
 * so it must run after that holder has been filled.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.reactivex.functions.Action

import kotlin.jvm.internal.Ref

internal class RemoveListenerAction(
    private val ref: DatabaseReference,
    private val listener: Ref.ObjectRef<ValueEventListener>
) : Action {

    override fun run() {
        ref.removeEventListener(listener.element as ValueEventListener)
    }
}
