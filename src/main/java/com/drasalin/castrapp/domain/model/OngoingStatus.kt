package com.drasalin.castrapp.domain.model

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import java.io.Serializable

/**
 * Serializable, so Media and DrasalinError payloads must also be Serializable, or serialising such a
 * status fails.
 */
sealed class OngoingStatus: Serializable {
    object Ongoing: OngoingStatus()
    data class Uploading(val progress: Double): OngoingStatus()
    data class Uploaded(val data: Media): OngoingStatus()
    data class Error(val error: DrasalinError): OngoingStatus()
    object Sent: OngoingStatus()
}
