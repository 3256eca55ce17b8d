/*
 * Holds a channel's access rules, and both have defaults so Firebase can build it without
 * arguments. The toMap method returns both flags under their field names.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class ChannelRulesDTO(val public: Boolean = true,
                           val registeredOnly: Boolean = false) {

    @Exclude
    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result["public"] = public
        result["registeredOnly"] = registeredOnly
        return result
    }

}
