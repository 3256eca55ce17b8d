/*
 * Checks geohash encoding and the query ranges meant to cover a circle, by hashing sample points
 * placed inside the circle with the spherical destination formula below. It then checks that the
 * nearest-chatroom lookup picks the closest available room, widens its radius, falls back to the
 * first room by key, and finally creates a room at the asked position.
 */
package com.drasalin.castrapp.rules

import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.data.chatroom.FirebaseChatroomApi
import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.geofire.GeoLocation
import com.drasalin.castrapp.geofire.core.GeoHash
import com.drasalin.castrapp.geofire.core.GeoHashQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The point at distance meters from center, heading bearing degrees, on a sphere. */
private fun destination(center: GeoLocation, meters: Double, bearing: Int): GeoLocation {
    // Angular distance in radians: metres divided by the mean Earth radius of 6371008.8 m.
    val d = meters / 6371008.8
    val lat1 = Math.toRadians(center.latitude)
    val b = Math.toRadians(bearing.toDouble())
    val lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b))
    val dLon = Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2))
    // Wraps the longitude into [-180, 180). For example, 190 becomes (190 + 540) % 360 - 180 =
    // -170.
    val lon = (Math.toDegrees(Math.toRadians(center.longitude) + dLon) + 540.0) % 360.0 - 180.0
    return GeoLocation(Math.toDegrees(lat2), lon)
}

/** The geofire rules and the nearest-chatroom search that rests on them. */
class GeoRulesTest : AppTestCase() {

    private val paris = GeoLocation(48.8566, 2.3522)

    @Test
    fun geohashOfKnownPointsAndRangesThatCoverTheRadius() {
        // The default precision gives ten characters, and the second call asks for five.
        assertEquals("u4pruydqqv", GeoHash(GeoLocation(57.64911, 10.40744)).geoHashString)
        assertEquals("6gkzw", GeoHash(GeoLocation(-25.382708, -49.265506), 5).geoHashString)
        // 1 km: precision 5 (cells of about 4.9 x 3.2 km here) is the finest that holds the circle.
        val near = GeoHashQuery.queriesAtLocation(paris, 1000.0)
        // Each range is a five-character prefix up to prefix + "~". "~" sorts after every geohash
        // character, so the range holds every longer hash under that prefix.
        assertTrue(near.size in 1..9 && near.all { it.startValue.length == 5 && it.endValue == it.startValue + "~" })
        // The centres include one just west of the antimeridian, where eastward points wrap to
        // negative longitudes, and one at high latitude.
        for (center in listOf(paris, GeoLocation(-33.87, 151.21), GeoLocation(0.01, 179.999), GeoLocation(64.1, -21.9))) {
            for (radius in listOf(1e3, 1e4, 1e5, 1e6)) {
                val queries = GeoHashQuery.queriesAtLocation(center, radius)
                for (bearing in 0 until 360 step 30) for (share in listOf(0.0, 0.5, 0.99)) {
                    val hash = GeoHash(destination(center, radius * share, bearing)).geoHashString
                    // Points at the centre, at half the radius and at 0.99 of it, every 30°, must
                    // each fall inside some range, bounds included.
                    assertTrue("$center r=$radius $bearing°", queries.any { hash >= it.startValue && hash <= it.endValue })
                }
            }
        }
        // Near a pole no cell holds the circle: one range covers every hash.
        assertEquals(setOf(GeoHashQuery("", "~")), GeoHashQuery.queriesAtLocation(GeoLocation(89.99, 0.0), 1e5))
    }

    @Test
    fun nearestChatroomWidensTheRadiusThenFallsBackThenCreatesOne() {
        // Writes a room's geofire entry, its hash "g" and its [lat, lng] "l", or removes the room
        // when at is null.
        fun room(id: String, at: GeoLocation?) = set("chatrooms/geohash/available/$id",
                at?.let { mapOf("g" to GeoHash(it).geoHashString, "l" to listOf(it.latitude, it.longitude)) })
        fun nearest() = await("nearest", FirebaseChatroomApi.getNearestChatroom(LatLng(paris.latitude, paris.longitude)) {}
                .toFlowable()) { it.isNotEmpty() }.last()!!
        // Rooms at 600 m, 300 m and 40 km from Paris, plus two on other continents.
        room("near", destination(paris, 600.0, 45))
        room("nearest", destination(paris, 300.0, 200))
        room("far", destination(paris, 40_000.0, 90))
        room("tokyo", GeoLocation(35.68, 139.69))
        room("sydney", GeoLocation(-33.87, 151.21))
        // The 300 m room beats the 600 m one even though both are within the first radius.
        assertEquals("nearest", nearest())
        // Whole-number coordinates are read back as Long.
        set("chatrooms/geohash/available/whole", mapOf("g" to GeoHash(GeoLocation(48.0, 2.0)).geoHashString, "l" to listOf(48L, 2L)))
        assertEquals("whole", await("whole", FirebaseChatroomApi.getNearestChatroom(LatLng(48.0, 2.0)) {}.toFlowable()) { it.isNotEmpty() }.last())
        room("whole", null)
        room("near", null)
        room("nearest", null)
        // With nothing close by, the search widens until it reaches the room 40 km away.
        assertEquals("far", nearest())
        room("far", null)
        // Nothing within 1000 km: the first available chatroom by key.
        assertEquals("sydney", nearest())
        room("sydney", null)
        room("tokyo", null)
        val created = nearest()
        // Lets the creation writes settle before the new room is read back.
        idle()
        assertEquals(mapOf("lat" to paris.latitude, "lng" to paris.longitude), read("chatrooms/all/$created/coords"))
        // The created room is also listed as available under Paris's geohash.
        assertEquals(GeoHash(paris).geoHashString, read("chatrooms/geohash/available/$created/g"))
    }
}
