/*
 * Marks a channel as a user's favorite and logs a "favorited" event in that user's favorites feed
 * entry. All three paths go in one multi-path update, whose outcome AddChannelToFavoriteListener
 * reports as a Boolean.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.util.HashMap

class AddChannelToFavoriteSingle (
        private val userId: String,
        private val channelId: String
) : SingleOnSubscribe<Boolean> {
    override fun subscribe(emitter: SingleEmitter<Boolean>) {
        val updates: MutableMap<String, Any> = HashMap()
        updates["/" + DbRefs.USERS.CHANNELS + "/" + userId + "/" + channelId + "/favorite"] = true

        updates["/" + DbRefs.USERS.FEED_FAVORITES + "/" + userId + "/" + channelId + "/channel/update"] = "favorited"
        // ServerValue.TIMESTAMP is filled in by the server when the write lands, so the feed time
        // does not depend on the device clock.
        updates["/" + DbRefs.USERS.FEED_FAVORITES + "/" + userId + "/" + channelId + "/lastUpdate"] = ServerValue.TIMESTAMP

        FirebaseDatabase.getInstance().reference.updateChildren(updates)
                .addOnCompleteListener(AddChannelToFavoriteListener(emitter))
    }

}
