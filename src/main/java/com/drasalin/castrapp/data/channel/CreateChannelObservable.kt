/*
 * Requests a channel by emitting InProgress, then writing a task with the user id, the given
 * channel id and the initial name, random color and public flag under the channel-create queue.
 * The outcome comes later: CreateChannelCompleteListener and CreateChannelValueListener emit
 * Success with channelId once the channel's name exists.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.util.HashMap

class CreateChannelObservable(
        private val name: String,
        private val userId: String,
        private val taskId: String,
        val channelId: String
) : ObservableOnSubscribe<Result> {
    override fun subscribe(emitter: ObservableEmitter<Result>) {
        emitter.onNext(Result.InProgress)

        val channel = HashMap<String, Any>()
        channel["name"] = name
        channel["color"] = ColorUtil.getRandomColorIndex()
        channel["public"] = true

        val childUpdates = HashMap<String, Any>()
        childUpdates["/" + DbRefs.QUEUES.TASKS.CHANNEL_CREATE + "/" + taskId + "/" + "userId"] = userId
        childUpdates["/" + DbRefs.QUEUES.TASKS.CHANNEL_CREATE + "/" + taskId + "/" + "channelId"] = channelId
        childUpdates["/" + DbRefs.QUEUES.TASKS.CHANNEL_CREATE + "/" + taskId + "/" + "channel"] = channel

        FirebaseDatabase.getInstance().reference
                .updateChildren(childUpdates)
                .addOnCompleteListener(CreateChannelCompleteListener(this, emitter))
    }

}
