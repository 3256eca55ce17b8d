/*
 * Turns Firebase child events at a database path into a Flowable of IncomingData, pairing the
 * subclass's getValue result for one child snapshot with whether that child was added, changed,
 * moved or removed. Each subscription registers its own ChildEventListener and records it in mRefs
 * under the path. A later watch, clearRef or clear on that path detaches the recorded listener,
 * and so does disposing the subscription. A database error is logged and ends the stream with that
 * error.
 */
package com.drasalin.castrapp.data

import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import java.util.HashMap

/**
 * Manages firebase reference where we want to listen to the specific node. It will remove the previous
 * listener on the same node if you watch it again. Otherwise they will stack up.
 */
abstract class FirebaseRefChildWatcher<T>(private val strategy: BackpressureStrategy) {

    /**
     * Holds only the newest listener per path, because a later subscription on the same path
     * overwrites the entry.
     */
    private val mRefs = HashMap<String, ChildEventListener>()

    fun watch(ref: String): Flowable<IncomingData<T>> {
        // Runs when watch is called, not on subscribe. An earlier stream on this path then gets no
        // more events but is not completed.
        clearRef(ref)
        val flowable = Flowable.create(FlowableOnSubscribe<IncomingData<T>> { emitter -> val listener = object : ChildEventListener {

                    // Logs and passes the error on to the emitter.
                    override fun onCancelled(databaseError: DatabaseError) {
                        Logger.e(databaseError.toException(), "DatabaseError")
                        emitter.onError(databaseError.toException())
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        // getValue's result is passed on as is; nothing is filtered here.
                        emitter.onNext(IncomingData(getValue(dataSnapshot), IncomingType.MOVED))
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        emitter.onNext(IncomingData(getValue(dataSnapshot), IncomingType.CHANGED))
                    }

                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        emitter.onNext(IncomingData(getValue(dataSnapshot), IncomingType.ADDED))
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        emitter.onNext(IncomingData(getValue(dataSnapshot), IncomingType.REMOVED))
                    }
                }

                FirebaseDatabase.getInstance().getReference(ref).addChildEventListener(listener)
                // Overwrites any earlier entry for this path, so clearRef and clear reach only the
                // newest listener.
                mRefs[ref] = listener
                emitter.setCancellable {
                    FirebaseDatabase.getInstance().getReference(ref).removeEventListener(listener)
                    // The identity check keeps a newer listener's entry when an older, replaced
                    // subscription is disposed.
                    if (mRefs[ref] === listener) mRefs.remove(ref)
                }
            }
        , strategy)
        return flowable
    }

    /**
     * Subclasses map one child snapshot to T.
     */
    abstract fun getValue(dataSnapshot: DataSnapshot) : T

    fun clearRef(ref: String) {
        if (mRefs.containsKey(ref)) {
            FirebaseDatabase.getInstance().getReference(ref).removeEventListener(mRefs[ref])
            mRefs.remove(ref)
        }
    }

    fun clear() {
        for (key in mRefs.keys) {
            // Every listener is detached first and the map is emptied afterwards, so the map is
            // never changed while its keys are being iterated.
            FirebaseDatabase.getInstance().getReference(key).removeEventListener(mRefs[key])
        }

        mRefs.clear()
    }

}
