/*
 * Measures the great-circle distance between two LatLng points with the haversine formula and
 * rounds it into a Distance whose unit depends on size. distanceBetween gets kilometres from
 * haversineDist, then picks KM, M or HERE, and distanceUnitMap links those three units to string
 * resources for display.
 */
package com.drasalin.castrapp.commons.utils.distance

import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.LatLng

object DistanceUtil {
  /**
   * Mean Earth radius in kilometres, so haversineDist returns kilometres.
   */
  private val EARTH_RADIUS = 6372.8

  val distanceUnitMap = hashMapOf(
      DistanceUnit.HERE to R.string.distance_here,
      DistanceUnit.M to R.string.distance_meters,
      DistanceUnit.KM to R.string.distance_kilometers
  )

  fun distanceBetween(a: LatLng, b: LatLng): Distance {
    val aLat = a.lat; val aLng = a.lng
    val bLat = b.lat; val bLng = b.lng
    val dist = haversineDist(aLat, aLng, bLat, bLng)
    val distance: Distance

    when {
      dist > 1 -> {
        val calcDist = when {
          // Above 10 km this rounds to the nearest whole km; between 1 and 10 km, 3.46 becomes
          // 350, then 3.5, then 4.
          dist > 10 -> round(dist,  1)
          else -> Math.round(round(dist * 100,  10) / 100.0)
        }
        distance = Distance(calcDist ,DistanceUnit.KM)
      }
      else -> {
        // Up to 1 km the value is kept in whole metres, so 0.0153 km gives 15 m, which is below 20
        // and becomes HERE.
        val calcDist = round(dist * 1000, 1)
        distance = when {
          calcDist < 20 -> Distance(calcDist, DistanceUnit.HERE)
          else -> Distance(calcDist, DistanceUnit.M)
        }
      }
    }
    return distance
  }

  fun haversineDist(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val dLat = Math.toRadians(bLat - aLat)
    val dLong = Math.toRadians(bLng - aLng)
    val startLat = Math.toRadians(aLat)
    val endLat = Math.toRadians(bLat)

    val a = haversin(dLat) + Math.cos(startLat) * Math.cos(endLat) * haversin(dLong)
    val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

    return EARTH_RADIUS * c
  }

  // Rounds to the nearest multiple of base
  private fun round(toRound: Double, base: Int): Long { return Math.round(toRound / base) * base }

  private fun haversin(x: Double) = Math.pow(Math.sin(x / 2), 2.0)
}
