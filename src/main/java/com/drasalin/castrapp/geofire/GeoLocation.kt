package com.drasalin.castrapp.geofire

/**
 * A point on Earth, in degrees: latitude in [-90, 90], longitude in [-180, 180].
 */
data class GeoLocation(val latitude: Double, val longitude: Double)
