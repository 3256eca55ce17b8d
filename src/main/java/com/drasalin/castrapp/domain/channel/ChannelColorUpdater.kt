/*
 * Sends a color-only channel update for the string it receives, passing null for name, description
 * and the last argument.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.api.chatroom.ChatroomApi
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.Single

class ChannelColorUpdater(private val channelId: String, private val color: Int):
    io.reactivex.functions.Function<String, Single<Result>> {

    override fun apply(t: String): Single<Result> {
        return ChatroomApi.update(
            t, channelId, null, null, color, null
        )
    }
}
