/*
 * Streams the mapped value of one Firebase query at a time as a Flowable of T, through one shared
 * ValueEventListener that forwards to the current emitter. dataMapper is read on every change, and
 * null results are skipped. Calling watch first calls clear, which detaches the listener from the
 * previous query and completes that stream.
 */
package com.drasalin.castrapp.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Watches a single firebase query. Will remove any existing listener on previous query
 * if one is already watched.
 */
class FirebaseSingleQueryValueWatcher<T>(private val strategy: BackpressureStrategy,
                                         initialDataMapper: (DataSnapshot) -> T?) {

    private var mEmitter: FlowableEmitter<T>? = null
    private var mCurrentQuery: Query? = null

    var dataMapper: (DataSnapshot) -> T? = initialDataMapper

    private val mListener = object : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            Logger.e(databaseError.toException(), "DatabaseError")
            mEmitter?.onError(databaseError.toException())
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val item = dataMapper.invoke(dataSnapshot)
            if(item != null) mEmitter?.onNext(item)
        }
    }

    fun watch(query: Query): Flowable<T> {
        clear()
        mCurrentQuery = query
        // A second subscription to the same Flowable does not complete the earlier emitter;
        // mEmitter simply moves to the newest one.
        val flowable = Flowable.create(FlowableOnSubscribe<T> { emitter -> mEmitter = emitter
                emitter.setCancellable {
                    if (mEmitter === emitter) {
                        query.removeEventListener(mListener)
                        mEmitter = null
                    }
                }
                // Registered after mEmitter is set, so the first snapshot, which the listener
                // receives when it is attached, goes to this subscriber.
                query.addValueEventListener(mListener)
            }
        , strategy)
        return flowable
    }

    fun clear() {
        mCurrentQuery?.removeEventListener(mListener)
        mCurrentQuery = null
        // Downstream sees onComplete for the replaced query instead of a stream that stops
        // emitting.
        mEmitter?.onComplete()
        mEmitter = null
    }

}
