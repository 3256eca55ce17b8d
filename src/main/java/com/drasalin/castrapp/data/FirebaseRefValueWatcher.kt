/*
 * Turns whole-value snapshots at a database path into a Flowable of T, mapped by the subclass's
 * getValue. Each subscription registers a ValueEventListener and records it in mRefs by path. A
 * later watch, clearRef, clear or disposal detaches that listener.
 */
package com.drasalin.castrapp.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import java.util.HashMap

/**
 * Manages firebase reference where we want to listen to the specific node. It will remove the previous
 * listener on the same node if you watch it again. Otherwise they will stack up.
 */
abstract class FirebaseRefValueWatcher<T>(private val strategy: BackpressureStrategy) {

    private val mRefs = HashMap<String, ValueEventListener>()

    fun watch(ref: String): Flowable<T> {
        // Detaches any listener from an earlier watch of this path when watch is called; that
        // earlier stream stays open but receives nothing more.
        clearRef(ref)
        val flowable = Flowable.create(FlowableOnSubscribe<T> { emitter -> val listener = object : ValueEventListener {

                    // Logs and errors the stream.
                    override fun onCancelled(databaseError: DatabaseError) {
                        Logger.e(databaseError.toException(), "DatabaseError")
                        emitter.onError(databaseError.toException())
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // A null mapping is skipped because RxJava 2 does not allow null items, so
                        // the stream waits for the next change.
                        val value = getValue(dataSnapshot)
                        if (value != null) {
                            emitter.onNext(value)
                        }
                    }
                }

                FirebaseDatabase.getInstance().getReference(ref).addValueEventListener(listener)
                mRefs[ref] = listener
                emitter.setCancellable {
                    FirebaseDatabase.getInstance().getReference(ref).removeEventListener(listener)
                    // Drops the map entry only if it still belongs to this subscription, so a
                    // newer watch on the path stays tracked.
                    if (mRefs[ref] === listener) {
                        mRefs.remove(ref)
                    }
                }
            }
        , strategy)
        return flowable
    }

    /**
     * Returning null suppresses the emission for that snapshot.
     */
    abstract fun getValue(dataSnapshot: DataSnapshot) : T?

    fun clearRef(ref: String) {
        if (mRefs.containsKey(ref)) {
            FirebaseDatabase.getInstance().getReference(ref).removeEventListener(mRefs[ref])
            mRefs.remove(ref)
        }
    }

    fun clear() {
        for (key in mRefs.keys) {
            FirebaseDatabase.getInstance().getReference(key).removeEventListener(mRefs[key])
        }

        mRefs.clear()
    }

}
