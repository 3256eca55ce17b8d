/*
 * Units a Distance can carry; distanceBetween uses HERE for results under 20 metres.
 */
package com.drasalin.castrapp.commons.utils.distance

enum class DistanceUnit {
  HERE, M, KM, MILES
}
