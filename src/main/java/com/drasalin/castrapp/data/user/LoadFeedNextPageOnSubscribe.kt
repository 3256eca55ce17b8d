/*
 * Fetches one page of a user's feed at or before a cursor and emits each item as a key and DTO
 * pair before completing. The cursor is the lastUpdate and key of the last item already shown. A
 * read error ends the stream with no items instead of failing it.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.user.feed.FeedItemDTO
import com.drasalin.castrapp.data.user.feed.FeedType
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * [FlowableOnSubscribe] that emits the next page of [feedType] items
 * of user with [userId], ordered by "lastUpdate" and ending at [lastUpdate].
 * The item with [lastId] is skipped to avoid repeating it.
 */
internal class LoadFeedNextPageOnSubscribe(
    private val feedType: FeedType,
    private val userId: String,
    private val lastUpdate: Double,
    private val lastId: String
) : FlowableOnSubscribe<Pair<String, FeedItemDTO>> {

    override fun subscribe(emitter: FlowableEmitter<Pair<String, FeedItemDTO>>) {
        val ref = "${feedType.ref}/$userId"
        // endAt is inclusive, so the query can return the cursor item again. One extra slot is
        // requested so that, once that item is dropped, up to PAGE_SIZE new items remain.
        val topRef = FirebaseDatabase.getInstance()
            .getReference(ref)
            .orderByChild("lastUpdate")
            .endAt(lastUpdate)
            .limitToLast(Constants.Feed.PAGE_SIZE + 1)
        topRef.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) {
                Logger.e(databaseError.toException(), "DatabaseError")
                emitter.onComplete()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Children arrive in ascending lastUpdate order. Only the key is compared, so
                // another item that shares the cursor's timestamp is kept.
                dataSnapshot.children
                    .filter { it.key != lastId }
                    .forEach { item ->
                        val itemValue = item.getValue(FeedItemDTO::class.java) ?: FeedItemDTO()
                        val pair = Pair(item.key, itemValue)
                        emitter.onNext(pair)
                    }
                emitter.onComplete()
            }

        })
    }

}
