/*
 * Pairs a received value with the kind of change that produced it.
 */
package com.drasalin.castrapp.domain.model

data class IncomingData<out T>(val data: T, val type: IncomingType)
