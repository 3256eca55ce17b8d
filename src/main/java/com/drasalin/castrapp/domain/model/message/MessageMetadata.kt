/*
 * Carries per-message flags and optional extras. Both flags default to false, and status, love and
 * coords default to null, so MessageMetadata() needs no arguments.
 */
package com.drasalin.castrapp.domain.model.message

import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.domain.model.OngoingStatus

import java.io.Serializable

data class MessageMetadata(
    val isBlocked: Boolean = false,
    val isOwnMessage: Boolean = false,
    val status: OngoingStatus? = null,
    val love: Long? = null,
    val coords: LatLng? = null
) : Serializable
