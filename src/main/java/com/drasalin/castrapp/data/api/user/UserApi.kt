/*
 * Builds a JSON PATCH body from whichever of name, color and media are non-null and returns a
 * Single that sends it to the user's endpoint. If all three are null, it returns a ready failure
 * Single and makes no network call. The request is built when update is called, but it only runs
 * when the Single is subscribed. Every outcome arrives through onSuccess as a Success or a
 * Failure, never through onError.
 */
package com.drasalin.castrapp.data.api.user

import android.os.Handler
import com.drasalin.castrapp.commons.DrasalinEnv
import com.drasalin.castrapp.data.api.DrasalinApi
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Sends user profile changes to the REST API; every call goes through the shared DrasalinApi client.
 */
object UserApi {

    private const val ENDPOINT = "user"

    fun update(userToken: String,
               userId: String,
               name: String?,
               color: Int?,
               media: Media?): Single<Result> {

        // Only non-null arguments are put, so the PATCH carries just the fields to change; for
        // example, name "Ann" with null color and media gives {"name":"Ann"}.
        val json = JSONObject()
        
        name?.also {
            json.put("name", name)
        }
        
        color?.also {
            json.put("color", color)
        }

        // The media URI goes under "picture", and its metadata is nested as a separate "md"
        // object.
        media?.also {
            json.put("picture", media.uri)
            val md = JSONObject()
            md.put("type", media.md.type)
            md.put("height", media.md.height)
            md.put("width", media.md.width)
            md.put("bytes", media.md.bytes)
            json.put("md", md)
        }

        // This check runs after the JSON is built, so an all-null call builds an empty object that
        // is never sent.
        if (name == null && color == null && media == null) {
            return Single.just(Result.Failure(DrasalinError.API_INVALID_ARGUMENTS))
        } else {

            val request = Request.Builder()
                    .url(DrasalinEnv.api + "/" + ENDPOINT + "/" + userId)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("authorization", "Bearer " + userToken)
                    .patch(RequestBody.create(DrasalinApi.JSON, json.toString()))
                    .build()

            // The blocking execute() runs on DrasalinApi.handlerThread's looper, not on the thread
            // that subscribes.
            val handler = Handler(DrasalinApi.handlerThread?.looper)

            // Each subscription posts a new call with the same prebuilt Request.
            return Single.create(SingleOnSubscribe<Result> {

                handler.post {
                    try {
                        val response = DrasalinApi.client.newCall(request).execute()
                        // use closes the response once the body is read; code() is still read from
                        // the closed response afterwards.
                        val body = response.use { r -> r.body()?.string() }
                        // Only exactly 200 counts as success; a 204, for instance, becomes an
                        // API_GENERIC failure.
                        if (response.code() == 200) {
                            it.onSuccess(Result.Success("$body"))
                        } else {
                            it.onSuccess(Result.Failure(DrasalinError.API_GENERIC))
                        }
                    } catch (exception: Exception) {
                        // Exceptions from execute or from reading the body become a failure value
                        // rather than an error signal.
                        it.onSuccess(Result.Failure(DrasalinError.API_GENERIC))
                    }
                }

            })

        }

    }

}
