/*
 * Runs text searches for chatrooms and for users against the search endpoint and turns the JSON
 * hits into paginated SearchResult lists. Each public search builds a GET request with the query
 * URL-encoded. The returned Single performs the blocking call on DrasalinApi's API thread when
 * subscribed, then hands the body to the matching private parser. Blank queries, non-200 statuses,
 * other content types and any exception all become an empty SearchResult, so callers get no error
 * signal and cannot tell a failure from zero hits.
 */
package com.drasalin.castrapp.data.api.search

import android.net.Uri
import android.os.Handler

import com.drasalin.castrapp.commons.DrasalinEnv
import com.drasalin.castrapp.data.api.DrasalinApi
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.user.User

import io.reactivex.Single
import io.reactivex.SingleEmitter

import okhttp3.Request
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

object SearchApi {
    private const val ENDPOINT = "search"

    /**
     * Tells whether result shall be a list of autocomplete results
     * or a full search results
     */
    enum class SearchType(val paramName: String) {
        /**
         * paramName is sent unchanged as the type query parameter.
         */
        Autocomplete("autocomplete"),
        Search("search")
    }

    /**
     * Searches for chatrooms on a given text query
     */
    fun searchChatrooms(userToken:String,
                        query:String,
                        type : SearchType = SearchType.Autocomplete,
                        size: Int = 10,
                        page: Int = 1): Single<SearchResult<Channel>> {
        // A blank query, whether empty or only whitespace, skips the network and yields the
        // default result with page 1 and size 10, whatever page and size were passed.
        return if (query.isBlank()) {
            Single.just(SearchResult<Channel>())
        } else {
            // For query "rock band" and page 2, the URL ends in
            // chatroom?q=rock%20band&type=autocomplete&size=10&page=2.
            val request = Request.Builder()
                .url("${DrasalinEnv.api}/$ENDPOINT/chatroom?q=${Uri.encode(query)}&type=${type.paramName}&size=$size&page=$page")
                .header("Accept", "application/json")
                .header("authorization", "Bearer $userToken")
                .get()
                .build()
            val handler =
                Handler(
                    DrasalinApi.handlerThread?.looper
                )
            return Single.create { emitter: SingleEmitter<SearchResult<Channel>> ->
                handler.post {
                    try {
                        val response = DrasalinApi.client
                            .newCall(request)
                            .execute()
                        val body = response.body()
                        // The body's content type has to equal DrasalinApi.JSON, or the response is
                        // treated as empty.
                        if (response.code() == 200 && body != null && body.contentType() == DrasalinApi.JSON) {
                            // The parser fills only total and results, so page and size are copied
                            // in from the request arguments.
                            emitter.onSuccess(parseChatroomSearchResults(body).copy(page = page, size = size))
                        } else {
                            // The body is closed here because only the parser path consumes it,
                            // and string() closes it there.
                            body?.close()
                            emitter.onSuccess(SearchResult<Channel>())
                        }

                    } catch (ex: Exception) {
                        emitter.onSuccess(SearchResult<Channel>())
                    }
                }
            }
        }
    }

    /**
     * Handles JSON parsing of results
     */
    private fun parseChatroomSearchResults(responseBody: ResponseBody):SearchResult<Channel> {
        val channels = arrayListOf<Channel>()
        // string() reads the whole body into memory and closes it. getJSONObject and getJSONArray
        // below throw JSONException if search_results, hits or the inner hits array is missing,
        // and the caller's catch turns that into an empty result.
        val s = responseBody.string()
        val results = JSONObject(s)
        // Parse JSON
        val searchResults = results.getJSONObject("search_results")
        val globalHits = searchResults.getJSONObject("hits")
        val hits = globalHits.getJSONArray("hits")

        // total falls back to 0 when absent, but getInt throws if it is present and not numeric.
        val total = if (globalHits.has("total")) {globalHits.getInt("total")} else {0}

        // Loop over hits
        for (i in 0 until hits.length()) {
            val hit = hits.getJSONObject(i)
            // Each hit must have _id and _source or the whole parse fails. The other fields
            // default to score 0.0, empty name and description, and color 0.
            val channelId = hit.getString("_id")
            val source = hit.getJSONObject("_source")
            val score = if (hit.has("_score")) {hit.getDouble("_score")} else {0.0}
            val channelName = if(source.has("name")) {source.getString("name")} else {""}
            val channelDesc = if(source.has("description")) {source.getString("description")} else {""}
            // A picture is kept only when present, not blank and not the text "null", because
            // getString renders a JSON null as that text.
            val channelPicture = if (source.has("picture") && source.getString("picture") != "null" && !source.getString(
                    "picture"
                ).isBlank()) {
                Media(
                    source.getString("picture")
                )
            } else {
                null
            }
            val channelColor = if(source.has("color")) {source.getInt("color")} else {0}
            // Channels are appended in hit order, so the list keeps the server's ordering along
            // with each score.
            channels.add(Channel(channelId, channelName, channelColor, channelDesc, channelPicture, score))
        }
        return SearchResult<Channel>(
            total = total,
            results = channels
        )
    }


    /**
     * Searches for users on a given text query
     */
    fun searchUsers(userToken:String,
                        query:String,
                        size: Int = 10,
                        page: Int = 1): Single<SearchResult<User>> {

        // Uses the same blank-query shortcut as searchChatrooms; user search sends no type
        // parameter.
        return if (query.isBlank()) {
            Single.just(SearchResult<User>())
        } else {
            val request = Request.Builder()
                .url("${DrasalinEnv.api}/$ENDPOINT/user?q=${Uri.encode(query)}&size=$size&page=$page")
                .header("Accept", "application/json")
                .header("authorization", "Bearer $userToken")
                .get()
                .build()
            val handler =
                Handler(
                    DrasalinApi.handlerThread?.looper
                )
            return Single.create { emitter: SingleEmitter<SearchResult<User>> ->
                handler.post {
                    try {
                        val response = DrasalinApi.client
                            .newCall(request)
                            .execute()
                        val body = response.body()
                        if (response.code() == 200 && body != null && body.contentType() == DrasalinApi.JSON) {
                            emitter.onSuccess(parseUserSearchResults(body).copy(page = page, size = size))
                        } else {
                            body?.close()
                            emitter.onSuccess(SearchResult<User>())
                        }

                    } catch (ex: Exception) {
                        emitter.onSuccess(SearchResult<User>())
                    }
                }
            }
        }
    }

    /**
     * Handles JSON parsing of results
     */
    private fun parseUserSearchResults(responseBody: ResponseBody):SearchResult<User> {
        val users = arrayListOf<User>()
        val s = responseBody.string()

        val results = JSONObject(s)
        // Parse JSON
        val searchResults = results["search_results"] as JSONObject
        val globalHits = searchResults["hits"] as JSONObject
        val hits = globalHits["hits"] as JSONArray

        val total = if (globalHits.has("total")) {globalHits.getInt("total")} else {0}

        // Loop over hits
        for (i in 0 until hits.length()) {
            val hit = hits[i] as JSONObject
            // _id must be a JSON string here; a numeric id fails the cast instead of being
            // converted as getString would.
            val id = hit["_id"] as String
            val source = hit["_source"] as JSONObject
            val name = if(source.has("name")) {source.getString("name")} else {""}
            val picture = if (source.has("picture") && source.getString("picture") != "null" && !source.getString(
                    "picture"
                ).isBlank()) {
                Media(
                    source.getString("picture")
                )
            } else {
                null
            }
            val color = if(source.has("color")) {source.getInt("color")} else {0}
            // No score or description is read for users; name defaults to empty and color to 0.
            users.add(User(id, name, color, picture))
        }
        return SearchResult<User>(
            total = total,
            results = users
        )
    }

}
