/*
 * Pairs a whole-number distance value with the unit it is measured in.
 */
package com.drasalin.castrapp.commons.utils.distance

data class Distance(val value: Long, val unit: DistanceUnit)
