/*
 * Builds a two-user chat id that is the same whichever user asks.
 */
package com.drasalin.castrapp.data.chats

object FirebaseChatApi {

    fun get1to1ChatId(authId: String, withId: String): String {
        // Ordering the ids by string comparison puts the smaller one first, so ("b", "a") and
        // ("a", "b") both give "a-b".
        return if (authId <= withId) {
            authId + "-" + withId
        } else {
            withId + "-" + authId
        }
    }
}
