/*
 * Wraps a value with its progress status, which starts as Ongoing unless given.
 */
package com.drasalin.castrapp.domain.model

data class OngoingData<T>(val data: T, val status: OngoingStatus = OngoingStatus.Ongoing) {}
