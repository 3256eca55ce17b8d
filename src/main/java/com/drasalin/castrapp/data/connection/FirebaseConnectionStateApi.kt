/*
 * Tracks whether the client is connected to the Realtime Database by listening to the
 * .info/connected node and passing each boolean into a relay that keeps the latest value. start()
 * attaches the listener and stop() detaches that same instance. Subscribers to
 * getConnectionState() get the last known value first, then only changes.
 */
package com.drasalin.castrapp.data.connection

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxrelay2.BehaviorRelay
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

object FirebaseConnectionStateApi {
    private val mConnectionStateRelay = BehaviorRelay.create<Boolean>()

    fun getConnectionState(): Flowable<Boolean> {
        // LATEST keeps only the newest state for a slow consumer, and distinctUntilChanged drops
        // repeats such as true followed by true.
        return mConnectionStateRelay.toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()
    }

    fun start() {
        FirebaseDatabase.getInstance()
            .getReference(".info/connected")
            .addValueEventListener(mEventListener)
    }

    fun stop() {
        FirebaseDatabase.getInstance()
            .getReference(".info/connected")
            .removeEventListener(mEventListener)
    }

    private val mEventListener = object : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            Logger.e(databaseError.toException(), "DatabaseError")
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mConnectionStateRelay.accept(dataSnapshot.value as Boolean)
        }
    }
}
