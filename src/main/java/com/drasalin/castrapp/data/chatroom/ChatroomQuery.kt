package com.drasalin.castrapp.data.chatroom

import com.drasalin.castrapp.commons.utils.distance.DistanceUtil
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.geofire.GeoLocation
import com.drasalin.castrapp.geofire.core.GeoHashQuery
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.concurrent.atomic.AtomicInteger

import kotlin.Pair

/**
 * Convenience class to query multiple GeoHashes from Firebase.
 * Queries the available chatrooms in every GeoHash around the given location and radius,
 * then passes the nearest one (or null if none was found) and the radius to onCompleted.
 */
class ChatroomQuery(coords: LatLng, radius: Double, onCompleted: (Pair<String, Double>?, Double) -> Unit) {
    /**
     * Filled from every geohash query's results and read only in onComplete.
     */
    private val results: ArrayList<Pair<String, Double>> = ArrayList()

    init {
        val seed: Observable<Pair<String, Double>> = Observable.create {
            try {
                if (!it.isDisposed) {
                    // Get the GeoHash queries for the given location, with given radius
                    val center = GeoLocation(coords.lat, coords.lng)
                    val queries = GeoHashQuery.queriesAtLocation(center, radius)

                    // Counts answered geohash queries; the stream completes when this reaches
                    // queries.size.
                    var i = AtomicInteger(0)

                    // Iterate over each query/bound/hash, querying Firebase, get the first 10 chatrooms each
                    val iterator = queries.iterator()
                    while (iterator.hasNext()) {
                        val q = iterator.next()
                        val ref = FirebaseDatabase.getInstance().getReference("/${DbRefs.CHATROOMS.GEOHASH.AVAILABLE}")
                        // Each geohash range yields at most 10 chatrooms ordered by "g", so the
                        // nearest chosen is the nearest among those fetched.
                        val query = ref.orderByChild("g").startAt(q.startValue).endAt(q.endValue).limitToFirst(10)
                        query.keepSynced(true)

                        // Run the query once the write to "mock" has completed
                        ref.child("mock").setValue(null, { _, _ ->
                            query.addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onCancelled(databaseError: DatabaseError) {
                                    Logger.w("ChatroomQuery:onCancelled", databaseError.toException())
                                    query.keepSynced(false)
                                    if (i.incrementAndGet() == queries.size) {
                                        it.onComplete()
                                    }
                                }
                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    for (snapshot in dataSnapshot.children) {
                                        val key = snapshot.key
                                        // "l" holds [lat, lng], written as a list by
                                        // createChatroom, so children "0" and "1" are the latitude
                                        // and longitude.
                                        val dist = DistanceUtil.haversineDist(coords.lat, coords.lng, (snapshot.child("l").child("0").value as Number).toDouble(), (snapshot.child("l").child("1").value as Number).toDouble())
                                        it.onNext(Pair(key, dist))
                                    }

                                    // Wait for all the bounds to be queried before calling onComplete
                                    query.keepSynced(false)
                                    // Only the callback that brings the count up to queries.size
                                    // completes the stream; earlier ones just add results.
                                    if (i.incrementAndGet() == queries.size) { 
                                        it.onComplete()
                                    }
                                }
                            })
                        })
                    }
                }
            } catch (e: Exception) {
                // Exceptions while building the queries go to onError, which only logs, so
                // onCompleted is not called in that case.
                it.onError(e)
            }
        }

        seed.subscribeWith(object: Observer<Pair<String, Double>> {
            private var disposable: Disposable? = null

            override fun onSubscribe(d: Disposable?) {
                disposable = d
            }

            override fun onError(e: Throwable?) {
                Logger.w("Error. ${e?.message}")
            }

            override fun onNext(t: Pair<String, Double>?) {
                if (t != null) { results.add(t) }
            }

            override fun onComplete() {
                // minByOrNull gives null for an empty list, which tells the caller nothing was found;
                // e.g. [("a", 3.2), ("b", 1.5)] gives ("b", 1.5).
                val minimum = results.minByOrNull { a -> a.second }

                // The radius is passed back so the caller can widen the next search from it.
                onCompleted(minimum, radius)

                disposable?.dispose()
                disposable = null
            }
        })
    }
}
