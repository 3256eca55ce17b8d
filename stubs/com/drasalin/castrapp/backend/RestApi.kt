// Stand-in for the app's backend (REST API), which can't be had here: GET search/chatroom and
// search/user over the database stand-in's public channels and profiles, and PATCH chatroom/{id}
// and user/{id}, on the JDK's HttpServer bound to the loopback on an ephemeral port. Every call
// needs `authorization: Bearer <ID token>` of a user the auth stand-in knows (401 otherwise).
// Handlers run on the server's thread: they read synchronously and never wait for the main looper.
package com.drasalin.castrapp.backend

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

internal object RestApi : HttpHandler {
    private const val PREFIX = "/api/v1"
    /** The app accepts a search answer only with exactly this content type. */
    private const val JSON = "application/json; charset=utf-8"

    /** Starts a server and returns its base URL, the value for DrasalinEnv.api. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("$PREFIX/", this)
        // Started from a daemon thread, the server's own thread is a daemon too: it never keeps
        // the JVM alive.
        val starter = Thread { server.start() }
        starter.isDaemon = true
        starter.start()
        starter.join()
        return "http://127.0.0.1:${server.address.port}$PREFIX"
    }

    override fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            route(exchange)
        } catch (e: Exception) {
            Log.w("Backend", "REST ${exchange.requestMethod} ${exchange.requestURI} failed", e)
            500 to error("internal error")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", JSON)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
        val uid = token?.let { FirebaseAuth.getUidForToken(it) } ?: return 401 to error("unknown or missing token")
        val path = exchange.requestURI.path.removePrefix("$PREFIX/").split("/").filter { it.isNotEmpty() }
        val method = exchange.requestMethod
        return when {
            method == "GET" && path == listOf("search", "chatroom") -> 200 to search(channels(), query(exchange))
            method == "GET" && path == listOf("search", "user") -> 200 to search(Db.children("users/profiles"), query(exchange))
            method == "PATCH" && path.size == 2 && path[0] == "chatroom" -> patchChatroom(uid, path[1], body(exchange))
            method == "PATCH" && path.size == 2 && path[0] == "user" -> patchUser(uid, path[1], body(exchange))
            else -> 404 to error("no such endpoint")
        }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun body(exchange: HttpExchange): JSONObject? =
        try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }

    // ---------------------------------------------------------------- search

    /** Public channels that are not deleted. */
    private fun channels(): Map<String, Any?> = Db.children("channels/all").filterValues {
        val channel = Db.asMap(it)
        channel["public"] != false && channel["deleted"] == null
    }

    private class Hit(val id: String, val name: String, val score: Double, val item: Map<String, Any?>)

    /**
     * Items whose name holds q (case-insensitive), best first (the share of the name that q
     * covers, then by name), one page of `size` from 1-based `page`.
     */
    private fun search(items: Map<String, Any?>, params: Map<String, String>): JSONObject {
        val q = params["q"].orEmpty().trim().lowercase()
        val size = params["size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val page = params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val hits = items.mapNotNull { (id, value) ->
            val item = Db.asMap(value)
            val name = item["name"] as? String ?: return@mapNotNull null
            if (q.isEmpty() || !name.lowercase().contains(q)) null else Hit(id, name, q.length.toDouble() / name.length, item)
        }.sortedWith(compareByDescending<Hit> { it.score }.thenBy { it.name.lowercase() })
        val pageHits = hits.drop((page - 1) * size).take(size).map { hit ->
            val source = JSONObject().put("name", hit.name).put("color", (hit.item["color"] as? Number)?.toLong() ?: 0L)
            (hit.item["description"] as? String)?.let { source.put("description", it) }
            (Db.asMap(hit.item["picture"])["uri"] as? String)?.let { source.put("picture", it) }
            JSONObject().put("_id", hit.id).put("_score", hit.score).put("_source", source)
        }
        val found = JSONObject().put("total", hits.size).put("hits", JSONArray(pageHits))
        return JSONObject().put("search_results", JSONObject().put("hits", found))
    }

    // ---------------------------------------------------------------- updates

    /**
     * The fields a PATCH may carry, as stored: texts as given (a name not blank), color a number,
     * picture + md as Media {uri, md{type, height, width, bytes}}. Null when the body is invalid
     * or carries none of them.
     */
    private fun fields(body: JSONObject?, texts: List<String>): Map<String, Any?>? {
        if (body == null) return null
        val out = HashMap<String, Any?>()
        for (key in texts.filter { body.has(it) }) {
            out[key] = body.opt(key) as? String ?: return null
        }
        if ((out["name"] as String?)?.isBlank() == true) return null
        if (body.has("color")) out["color"] = (body.opt("color") as? Number)?.toLong() ?: return null
        if (body.has("picture")) {
            val picture = hashMapOf<String, Any?>("uri" to (body.opt("picture") as? String ?: return null))
            body.optJSONObject("md")?.let { md ->
                picture["md"] = mapOf("type" to md.optString("type"), "height" to md.optLong("height"),
                    "width" to md.optLong("width"), "bytes" to md.optLong("bytes"))
            }
            out["picture"] = picture
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** A channel's name, description, color or picture; by its admin (or creator). */
    private fun patchChatroom(uid: String, cid: String, body: JSONObject?): Pair<Int, JSONObject> {
        if (!isKey(cid) || !Db.exists("channels/all/$cid/name") || Db.exists("channels/all/$cid/deleted")) {
            return 404 to error("no such channel")
        }
        if (Db.string("channels/roles/$cid/$uid") != "admin" && Db.string("channels/all/$cid/creator") != uid) {
            return 403 to error("not an admin of this channel")
        }
        val fields = fields(body, listOf("name", "description")) ?: return 400 to error("nothing valid to update")
        Db.write(fields.mapKeys { "channels/all/$cid/${it.key}" })
        return 200 to JSONObject(Db.children("channels/all/$cid"))
    }

    /** A user's own name (also users/usernames, which the name check reads), color or picture. */
    private fun patchUser(uid: String, id: String, body: JSONObject?): Pair<Int, JSONObject> {
        if (id != uid) return 403 to error("a user may only update their own profile")
        val fields = fields(body, listOf("name")) ?: return 400 to error("nothing valid to update")
        val updates = HashMap<String, Any?>(fields.mapKeys { "users/profiles/$uid/${it.key}" })
        (fields["name"] as String?)?.let { name ->
            val lower = name.lowercase()
            if (Db.children("users/usernames").any { it.key != uid && it.value == lower }) {
                return 409 to error("name already taken")
            }
            updates["users/usernames/$uid"] = lower
        }
        Db.write(updates)
        return 200 to JSONObject(Db.children("users/profiles/$uid"))
    }
}
