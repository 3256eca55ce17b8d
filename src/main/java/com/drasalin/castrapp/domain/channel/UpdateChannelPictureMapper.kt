/*
 * Sits in an upload pipeline. When a media upload reports Uploaded, it takes the first current
 * auth token and sets the chatroom's picture through ChatroomApi.update, then passes on the
 * original data. Every other status is re-emitted unchanged.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.api.chatroom.ChatroomApi
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media

import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Update the chatroom if the picture was uploaded properly.
 */
internal class UpdateChannelPictureMapper(private val cid: String)
    : Function<OngoingData<Media>, Single<OngoingData<Media>>> {
    /**
     * A failure from either the token stream or the update call becomes an Error status with
     * AUTH_UNKNOWN, which keeps the data, so downstream gets it as a value. firstOrError also
     * fails if the token stream completes empty.
     */
    override fun apply(ongoingData: OngoingData<Media>): Single<OngoingData<Media>> = when (ongoingData.status) {
        // Update the chatroom with the image uri.
        is OngoingStatus.Uploaded ->
            FirebaseAuthApi.currentAuthToken
                    .firstOrError()
                    .flatMap { token ->
                        ChatroomApi.update(
                                token, cid, null, null, null, (ongoingData.status as OngoingStatus.Uploaded).data
                                // Map the original upload data and ignore the result.
                        )
                    }
                    .map { ongoingData }
                    .onErrorReturn { OngoingData(ongoingData.data, OngoingStatus.Error(DrasalinError.AUTH_UNKNOWN)) }
        else -> Single.just(ongoingData)
    }
}
