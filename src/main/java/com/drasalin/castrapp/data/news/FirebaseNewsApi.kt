/*
 * Copies entries from a shared news list in Firebase Realtime Database into a per-user feed, and
 * stores the key of the newest entry copied. getUserLastSeenNews reads that stored key once, and
 * its value is meant to be passed to watchNews. watchNews attaches one child listener, and each
 * entry it accepts is written to the user's feed by addNewsToUser. mNewsQuery holds the single
 * active query, its listener and its user, so only one user is watched at a time; stop detaches
 * it.
 */
package com.drasalin.castrapp.data.news

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.result.Maybe
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.HashMap

object FirebaseNewsApi {

    /**
     * Keeps the user, query and listener together so the listener can be removed from the exact
     * query it was added to.
     */
    private var mNewsQuery: Triple<String, Query, ChildEventListener>? = null

    fun getUserLastSeenNews(userId: String): Single<Maybe> {
        return Single.create { emitter ->
            FirebaseDatabase.getInstance()
                    .getReference("${DbRefs.USERS.NEWS}/$userId/" + "lastSeenId")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Logger.e(databaseError.toException(), "DatabaseError")
                            emitter.tryOnError(databaseError.toException())
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // A missing node gives a null value, which is reported as
                            // Maybe.Nothing rather than as an error.
                            val lastSeenId: String? = dataSnapshot.value as String?
                            if (lastSeenId == null) {
                                emitter.onSuccess(Maybe.Nothing)
                            } else {
                                emitter.onSuccess(Maybe.Just(lastSeenId))
                            }
                        }
                    })
        }
    }

    fun watchNews(userId: String, lastSeenId: String?): Flowable<Unit> {
        // If the same user is already being watched, nothing is reattached, and the returned
        // Flowable emits Unit at once in every case.
        if (mNewsQuery != null && userId == mNewsQuery!!.first) {
            // Query already exists
            return Flowable.just(Unit)
        }

        // if this is first join, only load news from last hour
        val estimatedStartTime = System.currentTimeMillis() - 3600000
        // The previous user's listener is detached before the new query replaces it in mNewsQuery.
        mNewsQuery?.apply {
            second.removeEventListener(third)
        }

        // With no stored key, only the newest existing entry and any later additions are
        // delivered. With a stored key, startAt also returns the entry whose key equals
        // lastSeenId.
        val query: Query = if (lastSeenId == null) {
            FirebaseDatabase.getInstance().getReference("/${DbRefs.NEWS.ALL}")
                    .orderByKey()
                    .limitToLast(1)
        } else {
            FirebaseDatabase.getInstance().getReference("/${DbRefs.NEWS.ALL}")
                    .orderByKey()
                    .startAt(lastSeenId)
        }

        val newsListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Logger.e(databaseError.toException(), "DatabaseError")
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                // A node that cannot be read becomes a default NewsDTO with created 0. When
                // lastSeenId is null, the time check below rejects it.
                val news = dataSnapshot.getValue(NewsDTO::class.java) ?: NewsDTO()

                val newsId = dataSnapshot.key

                if (lastSeenId == null) {
                    // Not allow to load news that occured before join date
                    if (news.created >= estimatedStartTime) {
                        addNewsToUser(userId, newsId, news)
                    }
                } else if (lastSeenId != newsId) {
                    addNewsToUser(userId, newsId, news)
                }
            }
        }

        query.addChildEventListener(newsListener)
        mNewsQuery = Triple(userId, query, newsListener)

        return Flowable.just(Unit)
    }

    fun removeNewsFromFeed(uid: String, newsId: String): Single<Unit> {
        return Single.create {
            val ref = FirebaseDatabase.getInstance().reference
            ref.child(DbRefs.USERS.FEED)
                    .child(uid)
                    .child(newsId)
                    .removeValue().addOnFailureListener {
                        Logger.e(it, "Cannot remove news from user feed")
                    }
            // Success is emitted as soon as the removal is requested, without waiting for it to
            // finish; a failure is only logged.
            it.onSuccess(Unit)
        }
    }

    /**
     * A single multi-path update writes the new lastSeenId and the feed entry together, and the
     * server fills in lastUpdate with its own timestamp.
     */
    private fun addNewsToUser(userId: String, newsId: String, news: NewsDTO) {
        val childUpdates = HashMap<String, Any?>()
        childUpdates["/${DbRefs.USERS.NEWS}/$userId/lastSeenId"] = newsId
        childUpdates["/${DbRefs.USERS.FEED}/$userId/$newsId/lastUpdate"] = ServerValue.TIMESTAMP
        childUpdates["/${DbRefs.USERS.FEED}/$userId/$newsId/news"] = news.toMap()

        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
    }

    fun stop() {
        mNewsQuery?.apply {
            second.removeEventListener(third)
        }
        // Clearing it lets a later watchNews call for the same user build a fresh query.
        mNewsQuery = null
    }
}
