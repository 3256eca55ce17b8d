/*
 * Streams child events from one Firebase query at a time as IncomingData, through a single shared
 * ChildEventListener that forwards to whichever emitter is current. Calling watch detaches the
 * listener from the previous query and completes that stream. Subscribing again to the returned
 * Flowable completes the prior subscriber, so only the newest subscriber gets events. dataMapper
 * converts each snapshot, and a null result skips the event.
 */
package com.drasalin.castrapp.data

import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Watches a single firebase query. Will remove any existing listener on previous query
 * if one is already watched.
 */
class FirebaseSingleQueryChildWatcher<T>(private val strategy: BackpressureStrategy,
                                         initialDataMapper: (DataSnapshot) -> T?) {

    /**
     * This is the current subscriber's emitter only; while it is null, the listener's events are
     * dropped.
     */
    private var mEmitter: FlowableEmitter<IncomingData<T>>? = null
    private var mCurrentQuery: Query? = null

    /**
     * Read on every event, so assigning a new mapper changes how the next snapshot is converted
     * without calling watch again.
     */
    var dataMapper: (DataSnapshot) -> T? = initialDataMapper

    private val mListener = object : ChildEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            Logger.e(databaseError.toException(), "DatabaseError")
            mEmitter?.onError(databaseError.toException())
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val item = dataMapper.invoke(dataSnapshot)
            if(item != null) mEmitter?.onNext(IncomingData(item, IncomingType.MOVED))
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val item = dataMapper.invoke(dataSnapshot)
            if(item != null) mEmitter?.onNext(IncomingData(item, IncomingType.CHANGED))
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val item = dataMapper.invoke(dataSnapshot)
            if(item != null) mEmitter?.onNext(IncomingData(item, IncomingType.ADDED))
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            val item = dataMapper.invoke(dataSnapshot)
            if(item != null) mEmitter?.onNext(IncomingData(item, IncomingType.REMOVED))
        }
    }

    fun watch(query: Query): Flowable<IncomingData<T>> {
        clear()
        mCurrentQuery = query
        val flowable = Flowable.create(FlowableOnSubscribe<IncomingData<T>> { emitter ->
                query.removeEventListener(mListener)
                // Removing the listener first and completing the old emitter let a second
                // subscription take over instead of registering the shared listener twice.
                mEmitter?.onComplete()
                mEmitter = emitter
                emitter.setCancellable {
                    // This is ignored once a newer subscriber has taken over, so the listener
                    // stays attached for that subscriber.
                    if (mEmitter === emitter) {
                        query.removeEventListener(mListener)
                        mEmitter = null
                    }
                }
                // Attached last, after mEmitter is set, so the added events for existing children
                // reach this subscriber.
                query.addChildEventListener(mListener)
            }
        , strategy)
        return flowable
    }

    fun clear() {
        // Completing the old emitter ends the previous stream normally instead of leaving it
        // silent.
        mCurrentQuery?.removeEventListener(mListener)
        mCurrentQuery = null
        mEmitter?.onComplete()
        mEmitter = null
    }

}
