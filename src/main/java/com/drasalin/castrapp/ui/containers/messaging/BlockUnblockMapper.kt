/*
 * Turns a pair of a string and a flag into a MessagesAction.BlockUnblockUser, passing the pair's
 * first value first and its second value second.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object BlockUnblockMapper : Function<Pair<String, Boolean>, MessagesAction.BlockUnblockUser> {
    override fun apply(it: Pair<String, Boolean>): MessagesAction.BlockUnblockUser =
        MessagesAction.BlockUnblockUser(it.first, it.second)
}
