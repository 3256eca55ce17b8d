/*
 * Turns chat child snapshots into UserChatDTO values for the generic child watcher, and passes the
 * backpressure strategy unchanged to its base class.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.FirebaseRefChildWatcher
import com.google.firebase.database.DataSnapshot
import io.reactivex.BackpressureStrategy

/**
 * [FirebaseRefChildWatcher] of [UserChatDTO]
 */
class ChatsWatcher(
    strategy: BackpressureStrategy
) : FirebaseRefChildWatcher<UserChatDTO>(strategy) {

    override fun getValue(dataSnapshot: DataSnapshot): UserChatDTO = FirebaseUserApi.parseDataSnapshotChat(dataSnapshot)

}
