/*
 * Quote mapped from Firebase with author and content, both defaulting to empty, with unknown
 * fields ignored.
 */
package com.drasalin.castrapp.data.magicwords

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class QuoteDTO(
        val author : String = "",
        val content : String = ""
)
