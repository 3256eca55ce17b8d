/*
 * Finishes a caller-built batch of updates when a member connects to a channel. If the snapshot it
 * receives exists, it adds an "opened" event and a server timestamp to the member's favorites feed
 * entry for that channel. It then writes the whole batch in one multi-path update.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import java.util.HashMap

class ConnectToChannelListener(
        private val childUpdates: HashMap<String, Any?>,
        private val memberId: String,
        private val channelId: String
) : ValueEventListener {
    /**
     * A cancelled read still writes the batch, only without the feed entries.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        FirebaseDatabase.getInstance().reference
                .updateChildren(childUpdates)
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists()) {
            childUpdates["/" + DbRefs.USERS.FEED_FAVORITES + "/" + memberId + "/" + channelId + "/lastUpdate"] = ServerValue.TIMESTAMP
            childUpdates["/" + DbRefs.USERS.FEED_FAVORITES + "/" + memberId + "/" + channelId + "/channel/update"] = "opened"
        }
        FirebaseDatabase.getInstance().reference
                .updateChildren(childUpdates)
    }
}
