/*
 * Looks up the nearest chatroom once and caches its id in mChatroomIdForSession, so later calls
 * return that id directly.
 */
package com.drasalin.castrapp.domain.chatroom

import com.drasalin.castrapp.data.chatroom.FirebaseChatroomApi
import com.drasalin.castrapp.domain.model.LatLng

import io.reactivex.Flowable

object ChatroomInteractor {

    private var mChatroomIdForSession: String? = null

    fun getNearestChatroom(coords: LatLng): Flowable<String> {

        // The cache is filled by the callback, so once it is set, the coords of later calls are
        // ignored.
        return if (mChatroomIdForSession == null) {
            return FirebaseChatroomApi.getNearestChatroom(coords = coords) {
                mChatroomIdForSession = it
            }.toFlowable()
        } else {
            return Flowable.just(mChatroomIdForSession)
        }
    }
}
