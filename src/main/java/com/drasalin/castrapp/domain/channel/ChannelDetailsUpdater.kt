/*
 * Sends a channel update carrying the new name and description, with null for the color and last
 * arguments. The received string is passed first to ChatroomApi.update.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.api.chatroom.ChatroomApi
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.Single

class ChannelDetailsUpdater(
    private val channelId: String,
    private val name: String,
    private val description: String):
    io.reactivex.functions.Function<String, Single<Result>> {

    override fun apply(t: String): Single<Result> {
        return ChatroomApi.update(
            t, channelId, name, description, null, null
        )
    }
}
