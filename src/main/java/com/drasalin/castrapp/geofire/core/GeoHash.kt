/*
 * Encodes a location as a base-32 geohash string of a fixed number of characters. Each loop step
 * halves either the longitude or the latitude range, starting with longitude, and packs five such
 * bits into one character.
 */
package com.drasalin.castrapp.geofire.core

import com.drasalin.castrapp.geofire.GeoLocation

/**
 * Standard base-32 geohash of a location: bits alternate between longitude (first) and latitude,
 * each halving its range, and every 5 bits make one character of BASE32.
 */
class GeoHash(location: GeoLocation, precision: Int = DEFAULT_PRECISION) {

    val geoHashString: String = encode(location.latitude, location.longitude, precision)

    companion object {
        const val DEFAULT_PRECISION = 10
        const val BITS_PER_CHAR = 5
        const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

        internal fun encode(latitude: Double, longitude: Double, precision: Int): String {
            var latMin = -90.0
            var latMax = 90.0
            var lonMin = -180.0
            var lonMax = 180.0
            val hash = StringBuilder(precision)
            var even = true
            // Worked example for (0, 0) at precision 1: the bits are lon 1, lat 1, lon 0, lat 0,
            // lon 0, giving 11000 = 24, and BASE32[24] is 's'.
            for (i in 0 until precision) {
                var value = 0
                for (j in 0 until BITS_PER_CHAR) {
                    value = value shl 1
                    if (even) {
                        val mid = (lonMin + lonMax) / 2
                        // Uses >= so a point exactly on a midpoint goes to the upper half;
                        // longitude 180 falls in the last cell.
                        if (longitude >= mid) { value = value or 1; lonMin = mid } else lonMax = mid
                    } else {
                        val mid = (latMin + latMax) / 2
                        if (latitude >= mid) { value = value or 1; latMin = mid } else latMax = mid
                    }
                    even = !even
                }
                hash.append(BASE32[value])
            }
            return hash.toString()
        }
    }
}
