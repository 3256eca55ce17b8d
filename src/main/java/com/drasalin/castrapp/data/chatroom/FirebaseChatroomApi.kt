/*
 * Finds a chatroom id for a location. A ChatroomQuery with radius 1000 runs first, and each empty
 * result reruns it with ten times the radius. Once the radius reaches 1000000, the first available
 * chatroom is taken, or a new one is created if there are none. The chosen id goes to the caller's
 * callback and then to the returned Single.
 */
package com.drasalin.castrapp.data.chatroom

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.geofire.GeoLocation
import com.drasalin.castrapp.geofire.core.GeoHash
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.Single

import kotlin.Pair

object FirebaseChatroomApi {
    /**
     * Nothing runs until the Single is subscribed, and each subscription starts a fresh search.
     */
    fun getNearestChatroom(coords: LatLng, cb: (String) -> Unit): Single<String> {
        return Single.create<String> { emitter ->
            ChatroomQuery(coords, 1000.0, { result, radius ->
                handleResults(result, coords, radius, { id ->
                    cb(id)
                    // cb runs before the Single succeeds, so its side effects happen first.
                    emitter.onSuccess(id)
                }, emitter::onError)
            })
        }
    }

    private fun handleResults(result: Pair<String, Double>?, coords: LatLng, prevRadius: Double, cb: (String) -> Unit, onError: (Throwable) -> Unit) {
        if (result != null) {
            cb(result.first)
        } else {
            // The radii tried are 1000, 10000, 100000 and 1000000, so at most four queries run
            // before an empty result reaches the fallback.
            if (prevRadius >= 1000000.0) {
                getFirstChatroom(coords, cb, onError)
            } else {
                // ChatroomQuery hands back the radius it was built with, so the next step
                // multiplies the radius that was just tried.
                ChatroomQuery(coords, prevRadius * 10, { r, rad ->
                    handleResults(r, coords, rad, cb, onError)
                })
            }
        }
    }

    /**
     * Fallback when no chatroom was found nearby: passes the first available chatroom,
     * or creates one if there are none.
     */
    private fun getFirstChatroom(coords: LatLng, cb: (String) -> Unit, onError: (Throwable) -> Unit) {
        val ref = FirebaseDatabase.getInstance().getReference("/${DbRefs.CHATROOMS.GEOHASH.AVAILABLE}").limitToFirst(1)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Logger.e(databaseError.toException(), "DatabaseError")
                onError(databaseError.toException())
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Logger.i("Chatroom: $dataSnapshot")
                // With no available chatroom at all, createChatroom returns its new key at once,
                // without waiting for the write.
                if (dataSnapshot.childrenCount == 0L) {
                    val key = FirebaseChatroomApi.createChatroom(coords.lat, coords.lng)
                    cb(key)
                } else {
                    // limitToFirst(1) with no ordering takes the lowest-keyed entry, whatever its
                    // distance.
                    val key = dataSnapshot.children.first().key
                    cb(key)
                }
            }
        })
    }

    private fun createChatroom(lat: Double, lng: Double): String {
        val ref = FirebaseDatabase.getInstance().getReference("/${DbRefs.CHATROOMS.ALL}")
        // push() makes the key on the client, so the id is known before anything is written.
        val key = ref.push().key
        val childUpdates = HashMap<String, Any>()
        childUpdates.put("/${DbRefs.CHATROOMS.ALL}/$key/coords/lat", lat)
        childUpdates.put("/${DbRefs.CHATROOMS.ALL}/$key/coords/lng", lng)
        childUpdates.put("/${DbRefs.CHATROOMS.ALL}/$key/created", ServerValue.TIMESTAMP)
        // ChatroomQuery reads these fields: it ranges over g and computes distances from l, which
        // holds [lat, lng].
        childUpdates.put("/${DbRefs.CHATROOMS.GEOHASH.AVAILABLE}/$key/g", GeoHash(GeoLocation(lat, lng)).geoHashString)
        childUpdates.put("/${DbRefs.CHATROOMS.GEOHASH.AVAILABLE}/$key/l", listOf(lat, lng))
        childUpdates.put("/${DbRefs.CHATROOMS.GEOHASH.AVAILABLE}/$key/c", ServerValue.TIMESTAMP)
        // All six paths go in one updateChildren call. Neither its completion nor its errors are
        // observed.
        FirebaseDatabase.getInstance().reference.updateChildren(childUpdates)
        return key
    }
}
