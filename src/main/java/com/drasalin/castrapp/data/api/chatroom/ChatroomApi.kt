/*
 * Sends a partial chatroom update as a JSON PATCH to the chatroom endpoint, carrying only the
 * fields the caller passed. The request is built at once. The network call runs only when the
 * returned Single is subscribed, on DrasalinApi's API thread, and its outcome is folded into a
 * Result.
 */
package com.drasalin.castrapp.data.api.chatroom

import android.os.Handler

import com.drasalin.castrapp.commons.DrasalinEnv
import com.drasalin.castrapp.data.api.DrasalinApi
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.result.Result

import io.reactivex.Single
import io.reactivex.SingleEmitter

import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

object ChatroomApi {

    private const val ENDPOINT = "chatroom"

    /**
     * Null arguments are left out of the body rather than sent as JSON null. For example,
     * update(t, id, "Lobby", null, null, null) sends {"name":"Lobby"}.
     */
    fun update(userToken:String, chatroomId:String, name:String?, description:String?, color:Int?, media:Media?): Single<Result>{
        val json = JSONObject()
        name?.let { json.put("name", it) }
        description?.let { json.put("description", it) }
        color?.let { json.put("color", it) }
        // A media value sets picture to its uri and nests its type, height, width and bytes under
        // md.
        media?.let {
            json.put("picture", it.uri)
            val md = JSONObject()
            md.put("type", it.md.type)
            md.put("height", it.md.height)
            md.put("width", it.md.width)
            md.put("bytes", it.md.bytes)
            json.put("md", md)
        }
        // With every field null there is nothing to patch, so a failure is returned at once and no
        // request is made.
        return if (name == null && description == null && color == null && media == null) {
            Single.just(Result.Failure(DrasalinError.API_INVALID_ARGUMENTS))
        } else {
            val request = Request.Builder()
                .url("${DrasalinEnv.api}/$ENDPOINT/$chatroomId")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("authorization", "Bearer $userToken")
                .patch(
                    RequestBody.create(
                        DrasalinApi.JSON,
                        json.toString()
                    )
                )
                .build()
            val handler =
                Handler(DrasalinApi.handlerThread?.looper)
            // The call runs on the ApiThread looper created by DrasalinApi.start(). Every outcome
            // ends in onSuccess with a Result, so this Single never signals an error.
            return Single.create { emitter: SingleEmitter<Result> ->
                handler.post {
                    try {
                        val response = DrasalinApi.client
                            .newCall(request)
                            .execute()
                        response.use {
                            // Only status 200 counts as success, so any other code, including
                            // other 2xx codes, becomes API_GENERIC; response.use closes the
                            // response on both paths.
                            if (response.code() == 200) {
                                // The string template turns a null body into the text "null"
                                // rather than failing.
                                emitter.onSuccess(Result.Success("${response.body()?.string()}"))
                            } else {
                                emitter.onSuccess(Result.Failure(DrasalinError.API_GENERIC))
                            }
                        }

                    } catch (ex: Exception) {
                        emitter.onSuccess(Result.Failure(DrasalinError.API_GENERIC))
                    }
                }
            }
        }
    }

}
