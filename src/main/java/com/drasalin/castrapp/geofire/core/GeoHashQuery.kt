package com.drasalin.castrapp.geofire.core

import com.drasalin.castrapp.geofire.GeoLocation

/**
 * One range of geohash strings, [startValue, endValue], for orderByChild("g").startAt().endAt():
 * every hash starting with a cell's prefix lies between the prefix and the prefix followed by "~",
 * which sorts after every base-32 character.
 */
data class GeoHashQuery(val startValue: String, val endValue: String) {

    companion object {
        private const val METERS_PER_DEGREE_LATITUDE = 6371008.8 * Math.PI / 180

        /**
         * The queries whose ranges together hold the geohash of every point within radius meters
         * of center. The precision is the finest whose cells are at least as large as the circle's
         * bounding box half-extents, so the circle stays within the centre cell and its eight
         * neighbours; only the cells the bounding box touches are kept. When no precision fits
         * (near a pole or for a very large radius), one query covers every hash.
         */
        @JvmStatic
        fun queriesAtLocation(center: GeoLocation, radius: Double): Set<GeoHashQuery> {
            val latDelta = radius / METERS_PER_DEGREE_LATITUDE
            val maxAbsLat = Math.abs(center.latitude) + latDelta
            val lonDelta = if (maxAbsLat >= 90.0) 360.0 else latDelta / Math.cos(Math.toRadians(maxAbsLat))

            var precision = GeoHash.DEFAULT_PRECISION
            while (precision > 0 && (latHeight(precision) < latDelta || lonWidth(precision) < lonDelta)) {
                precision--
            }
            if (precision == 0) return setOf(GeoHashQuery("", "~"))

            val latHeight = latHeight(precision)
            val lonWidth = lonWidth(precision)
            // Centre of the cell holding center, from the cell's own bounds.
            val cellLat = (Math.floor((center.latitude + 90.0) / latHeight) + 0.5) * latHeight - 90.0
            val cellLon = (Math.floor((center.longitude + 180.0) / lonWidth) + 0.5) * lonWidth - 180.0

            val queries = LinkedHashSet<GeoHashQuery>()
            for (dLat in -1..1) {
                val lat = cellLat + dLat * latHeight
                if (lat < -90.0 || lat > 90.0) continue
                if (lat + latHeight / 2 < center.latitude - latDelta || lat - latHeight / 2 > center.latitude + latDelta) continue
                for (dLon in -1..1) {
                    val lon = cellLon + dLon * lonWidth
                    if (!lonRangesOverlap(lon - lonWidth / 2, lon + lonWidth / 2,
                                    center.longitude - lonDelta, center.longitude + lonDelta)) continue
                    val prefix = GeoHash.encode(Math.min(lat, 90.0), wrapLongitude(lon), precision)
                    queries.add(GeoHashQuery(prefix, prefix + "~"))
                }
            }
            return queries
        }

        /** Height in degrees of a cell at this precision; latitude takes the odd bits. */
        private fun latHeight(precision: Int): Double = 180.0 / Math.pow(2.0, (precision * GeoHash.BITS_PER_CHAR / 2).toDouble())

        /** Width in degrees of a cell at this precision; longitude takes the even bits, one more when odd. */
        private fun lonWidth(precision: Int): Double = 360.0 / Math.pow(2.0, ((precision * GeoHash.BITS_PER_CHAR + 1) / 2).toDouble())

        private fun wrapLongitude(longitude: Double): Double {
            var lon = (longitude + 180.0) % 360.0
            if (lon < 0) lon += 360.0
            return lon - 180.0
        }

        /** Overlap of two longitude ranges, the second one possibly running past +-180. */
        private fun lonRangesOverlap(min1: Double, max1: Double, min2: Double, max2: Double): Boolean =
                (-1..1).any { k -> min1 + 360.0 * k <= max2 && max1 + 360.0 * k >= min2 }
    }
}
