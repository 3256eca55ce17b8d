/*
 * Latitude and longitude pair, zero by default so the database mapper can build it with no
 * arguments.
 */
package com.drasalin.castrapp.domain.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class LatLng(val lat: Double = 0.0, val lng: Double = 0.0): Serializable {
    @Exclude
    fun toMap(): Map<String, Any> {
        // Map keys match the property names, so stored maps read back into fields.
        val result = hashMapOf<String, Any>()
        result["lat"] = lat
        result["lng"] = lng
        return result
    }
}
