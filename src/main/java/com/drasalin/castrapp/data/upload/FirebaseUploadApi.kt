/*
 * Uploads a media file to Firebase Storage at "/ref/id/name" and reports progress and the final
 * outcome as a Flowable of OngoingData. The storage call is posted onto a shared HandlerThread, so
 * start() must run before uploadMedia, and stop() quits that thread. Progress, success and failure
 * all arrive through onNext. Success and failure are each followed by onComplete, and the code
 * never calls onError.
 */
package com.drasalin.castrapp.data.upload

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.media.MediaMetadata
import com.google.firebase.storage.FirebaseStorage
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

object FirebaseUploadApi {

    private var handlerThread: HandlerThread? = null
    private var isStarted: Boolean = false

    fun uploadMedia(ref: String, id: String, name: String, media: Media):
            Flowable<OngoingData<Media>> {
        // The handler is bound when uploadMedia is called, not on subscription. It uses whatever
        // thread start() last created.
        val handler = Handler(handlerThread?.looper)
        return Flowable.create<OngoingData<Media>>({ emitter ->
            val mediaUri = Uri.parse(media.uri)
            handler.post {
                Logger.v("Uploading media")
                FirebaseStorage.getInstance().getReference("/$ref/$id/$name")
                        .putFile(mediaUri)
                        .addOnProgressListener {
                            // Percentage as a double. For example, 512 of 2048 bytes gives 25.0.
                            val progress = 100.0 * it.bytesTransferred / it.totalByteCount
                            Logger.v("Progress: $progress")
                            emitter.onNext(OngoingData(media, OngoingStatus.Uploading(progress)))
                        }
                        .addOnSuccessListener {
                            val uri = "${it.downloadUrl}"
                            val metadata = it.metadata
                            val contentType = metadata?.contentType ?: "image/*"
                            val mediaMetadata = MediaMetadata(contentType,
                                    media.md.height,
                                    media.md.width,
                                    it.totalByteCount)
                            emitter.onNext(OngoingData(media,
                                    OngoingStatus.Uploaded(Media(uri, mediaMetadata))))
                            emitter.onComplete()
                        }
                        .addOnFailureListener {
                            // A failure becomes an Error item with a fixed error code, and the
                            // original exception is not passed on.
                            emitter.onNext(OngoingData(media, OngoingStatus.Error(DrasalinError.FIREBASE_STORAGE_ERROR)))
                            emitter.onComplete()
                        }
            }
        },
                BackpressureStrategy.BUFFER)
    }

    fun start() {
        // Guards against creating a second thread on repeated calls.
        if (!isStarted) {
            handlerThread = HandlerThread("UploadMediaThread")
            handlerThread?.start()
            isStarted = true
        }
    }

    fun stop() {
        if (isStarted) {
            // quitSafely exists only from API 18 on. It lets messages that are already due finish,
            // while quit discards any pending posts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread?.quit()
            } else {
                handlerThread?.quitSafely()
            }
            // After this, uploadMedia needs start() again to get a live looper.
            handlerThread = null
            isStarted = false
        }
    }
}
