/*
 * Holds the shared OkHttp client, the JSON media type and one background HandlerThread that the
 * API objects post blocking calls onto. start() must run before requests so the thread's looper
 * exists.
 */
package com.drasalin.castrapp.data.api

import android.os.Build
import android.os.HandlerThread

import okhttp3.MediaType
import okhttp3.OkHttpClient

object DrasalinApi {

    val JSON = MediaType.parse("application/json; charset=utf-8")
    val client = OkHttpClient()
    var handlerThread : HandlerThread? = null

    private var isStarted = false
    fun start() {
        if (!isStarted) {
            handlerThread = HandlerThread("ApiThread")
            handlerThread?.start()
            isStarted = true
        }
    }
    fun stop() {
        if (isStarted) {
            // quitSafely only exists from API 18, so older devices fall back to quit, which drops
            // pending messages instead of finishing them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread?.quit()
            } else {
                handlerThread?.quitSafely()
            }
            handlerThread = null
            isStarted = false
        }
    }

    fun getAuthHeaders() {

    }

}
