/*
 * Converts a loaded channel record into the domain Channel, always wrapped in a Success result.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.functions.Function

internal object GetChannelMapper : Function<Pair<String, ChannelItemDTO>, Result.Success<Channel>> {
    /**
     * The id comes from the pair's first value, not from the DTO; name, color, description,
     * picture and public are copied across field by field.
     */
    override fun apply(resource: Pair<String, ChannelItemDTO>) = Result.Success(
        Channel(
            id = resource.first,
            name = resource.second.name,
            color = resource.second.color,
            description = resource.second.description,
            picture = resource.second.picture,
            public = resource.second.public
        )
    )
}
