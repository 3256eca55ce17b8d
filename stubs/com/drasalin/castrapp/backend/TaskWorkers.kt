// Stand-in for the app's backend (server-side queue workers), which can't be had here: one worker
// per queue under queues/tasks/<queue>. A worker hears new tasks through a ChildEventListener (on
// the main looper, like the app's own listeners), writes the task's effect in one multi-path
// update, then removes the task. A refused task is removed without effect; a task whose handler
// throws keeps a `_state` ("error"). Two watchers keep derived data in step: the member count of
// each channel, and the Popular/Recent entries of channels that become public.
package com.drasalin.castrapp.backend

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.net.URLEncoder

/** Listens at path; a no-op for every event it does not override. */
internal abstract class Watcher(path: String) : ChildEventListener {
    private val ref = FirebaseDatabase.getInstance().getReference(path)

    fun attach() {
        ref.addChildEventListener(this)
    }

    fun detach() {
        ref.removeEventListener(this)
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(snapshot: DataSnapshot) {}
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onCancelled(error: DatabaseError) {
        Log.w("Backend", "worker cancelled: $error")
    }
}

/** handle returns null to remove the task, or the `_state` to leave on it. */
internal class QueueWorker(
    queue: String,
    private val failedState: String = "error",
    private val handle: (DatabaseReference, Map<String, Any?>) -> String?
) : Watcher("queues/tasks/$queue") {

    // The server sees a task only after the writer's write is acknowledged: run after the writer's
    // completion listeners (the Task's result, then its listeners, are each a main-looper post).
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        main.post { main.post { handleTask(snapshot) } }
    }

    private val main = Handler(Looper.getMainLooper())

    private fun handleTask(snapshot: DataSnapshot) {
        val task = Db.asMap(snapshot.value)
        if (task.isEmpty() || task.containsKey("_state")) return
        val state = try {
            handle(snapshot.ref, task)
        } catch (e: Exception) {
            Log.w("Backend", "task ${snapshot.ref} failed", e)
            failedState
        }
        if (state == null) snapshot.ref.removeValue() else snapshot.ref.child("_state").setValue(state)
    }
}

internal object Tasks {
    private const val ADMIN = "admin"
    private const val MODERATOR = "moderator"
    private const val MEMBER = "member"
    private const val SPECTATOR = "spectator"
    private const val BANNED = "banned"

    fun workers(): List<Watcher> = listOf(
        worker("channelCreate", ::channelCreate),
        worker("sendMsg", ::sendMsg),
        worker("sendLove", ::sendLove),
        worker("messageRemove", ::messageRemove),
        worker("channelSetRole", ::channelSetRole),
        worker("channelBan") { moderate(it, "bannedId", "ban") },
        worker("channelWarn") { moderate(it, "warnedId", "warn") },
        worker("channelInvite", ::channelInvite),
        worker("channelDelete", ::channelDelete),
        worker("invitationRegister", ::invitationRegister),
        QueueWorker("invitationAccept", "invitation_accept_failed", ::invitationAccept),
        MemberCounter(),
        PublicLists()
    )

    private fun worker(queue: String, handle: (Map<String, Any?>) -> Unit) =
        QueueWorker(queue) { _, task -> handle(task); null }

    // ---------------------------------------------------------------- channels

    private fun role(cid: String, uid: String) = Db.string("channels/roles/$cid/$uid") ?: MEMBER

    private fun isLive(cid: String) = Db.exists("channels/all/$cid/name") && !Db.exists("channels/all/$cid/deleted")

    private fun channelCreate(t: Map<String, Any?>) {
        val uid = t.id("userId") ?: return
        val cid = t.id("channelId") ?: return
        val channel = t.obj("channel")
        val name = channel.str("name")?.trim() ?: return
        if (Db.exists("channels/all/$cid")) return
        val public = channel["public"] as? Boolean ?: true
        val now = Db.now()
        val u = HashMap<String, Any?>()
        u["channels/all/$cid"] = mapOf("name" to name, "color" to (channel.num("color") ?: 0L), "public" to public,
            "creator" to uid, "created" to now)
        u["channels/roles/$cid/$uid"] = ADMIN
        u["channels/members/$cid/$uid"] = mapOf("online" to false, "lastSeen" to now)
        u["channels/stats/$cid"] = mapOf("members" to 1, "messages" to 0, "love" to 0)
        u["channels/statsmembers/$cid/$uid"] = mapOf("messages" to 0, "love" to 0, "warns" to 0)
        u["channels/rules/$cid"] = mapOf("public" to public, "registeredOnly" to false)
        if (public) {
            // Discovery lists by ascending rank: most active, most members, newest first.
            u["channels/public/$cid"] = mapOf("rank" to -now)
            u["channels/publicPopular/$cid"] = mapOf("rank" to -1)
            u["channels/publicRecent/$cid"] = mapOf("rank" to -now)
        }
        u["users/feed/$uid/$cid"] = mapOf("lastUpdate" to now, "channel" to mapOf("update" to "created"))
        Db.write(u)
    }

    private fun channelSetRole(t: Map<String, Any?>) {
        val cid = t.id("channelId") ?: return
        val uid = t.id("userId") ?: return
        val member = t.id("memberId") ?: return
        val newRole = t.str("role") ?: return
        if (newRole !in setOf(ADMIN, MODERATOR, MEMBER, SPECTATOR) || !isLive(cid)) return
        val by = role(cid, uid)
        val current = role(cid, member)
        // As the member screen offers: an admin sets any role; a moderator sets moderator, member
        // or spectator on anyone but an admin (or a banned member).
        val allowed = by == ADMIN || (by == MODERATOR && newRole != ADMIN && current != ADMIN && current != BANNED)
        if (allowed) Db.write(mapOf("channels/roles/$cid/$member" to newRole))
    }

    /** channelBan {userId, bannedId, channelId, reason} and channelWarn {channelId, userId, warnedId, reason}. */
    private fun moderate(t: Map<String, Any?>, targetKey: String, kind: String) {
        val cid = t.id("channelId") ?: return
        val uid = t.id("userId") ?: return
        val target = t.id(targetKey) ?: return
        val by = role(cid, uid)
        if (!isLive(cid) || target == uid) return
        if (!(by == ADMIN || (by == MODERATOR && role(cid, target) != ADMIN))) return
        val now = Db.now()
        val u = HashMap<String, Any?>()
        if (kind == "ban") {
            u["channels/roles/$cid/$target"] = BANNED
        } else {
            u.add("channels/statsmembers/$cid/$target/warns", 1)
            u.add("users/stats/$target/warns", 1)
        }
        notice(u, target, cid, kind, mapOf("at" to now, "from" to uid, "reason" to (t["reason"] as? String ?: "")))
        Db.write(u)
    }

    private fun channelInvite(t: Map<String, Any?>) {
        val cid = t.id("channelId") ?: return
        val uid = t.id("userId") ?: return
        val invited = t.id("invitedId") ?: return
        if (!isLive(cid) || invited == uid || role(cid, uid) == BANNED) return
        val u = HashMap<String, Any?>()
        notice(u, invited, cid, "invite", mapOf("at" to Db.now(), "from" to uid))
        Db.write(u)
    }

    /** The feed's invite/ban/warn panel {at, from[, reason]} of a channel and its `update` kind, in u/feed and (if there) u/feedFavorites. */
    private fun notice(u: MutableMap<String, Any?>, user: String, cid: String, kind: String, entry: Map<String, Any?>) {
        for (feed in listOf("users/feed", "users/feedFavorites")) {
            val item = "$feed/$user/$cid"
            if (feed == "users/feed" || Db.exists(item)) {
                u["$item/lastUpdate"] = entry["at"]
                u["$item/open"] = true
                u["$item/channel/$kind"] = entry
                u["$item/channel/update"] = kind
            }
        }
    }

    private fun channelDelete(t: Map<String, Any?>) {
        val cid = t.id("channelId") ?: return
        val uid = t.id("userId") ?: return
        if (!isLive(cid) || (Db.string("channels/all/$cid/creator") != uid && role(cid, uid) != ADMIN)) return
        // The feed shows a channel with `deleted` set as deleted, so the item stays.
        Db.write(mapOf("channels/all/$cid/deleted" to Db.now(), "channels/public/$cid" to null,
            "channels/publicPopular/$cid" to null, "channels/publicRecent/$cid" to null))
    }

    // ---------------------------------------------------------------- messages

    private fun messagesRoot(type: String?) = when (type) {
        "channel" -> "channels/messages"
        "chat" -> "chats/messages"
        "chatroom" -> "chatrooms/messages"
        else -> null
    }

    private fun sendMsg(t: Map<String, Any?>) {
        val context = t.obj("context")
        val type = context.str("type")
        val id = context.id("id") ?: return
        val msgId = t.id("msgId") ?: return
        val msg = t.obj("msg")
        val author = msg.id("authorId") ?: return
        val path = "${messagesRoot(type) ?: return}/$id/$msgId"
        val with = context.id("with")
        if (Db.exists(path) || (type == "chat" && with == null)) return
        if (type == "channel" && (Db.exists("channels/all/$id/deleted") || role(id, author) in setOf(BANNED, SPECTATOR))) return
        val now = Db.now()
        val u = HashMap<String, Any?>()
        u[path] = msg - listOf("love", "deleted", "deletedBy") + ("createdAt" to now)
        u.add("users/stats/$author/messages", 1)
        if (type == "channel") {
            u.add("channels/stats/$id/messages", 1)
            u.add("channels/statsmembers/$id/$author/messages", 1)
            for (member in Db.children("channels/members/$id").keys + author) {
                u["users/feed/$member/$id/lastUpdate"] = now
                u["users/feed/$member/$id/channel/update"] = "message"
                if (Db.exists("users/feedFavorites/$member/$id")) u["users/feedFavorites/$member/$id/lastUpdate"] = now
            }
            if (Db.exists("channels/public/$id")) u["channels/public/$id/rank"] = -now
        } else if (type == "chat" && with != null) {
            for ((user, other) in listOf(author to with, with to author)) {
                u["users/chats/$user/$id"] = mapOf("with" to other, "lastMsgId" to msgId)
                u["users/feedChats/$user/$id/lastUpdate"] = now
                u["users/feedChats/$user/$id/chat"] = other
            }
        }
        Db.write(u)
    }

    private fun sendLove(t: Map<String, Any?>) {
        val context = t.obj("context")
        val type = context.str("type")
        val id = context.id("id") ?: return
        val msgId = t.id("msgId") ?: return
        val love = t.num("love") ?: return
        val path = "${messagesRoot(type) ?: return}/$id/$msgId"
        val author = Db.string("$path/authorId")?.takeIf { isKey(it) } ?: return
        if (type == "chat" || love <= 0 || author == t.str("loverId") || Db.exists("$path/deleted")) return
        val u = HashMap<String, Any?>()
        u.add("$path/love", love)
        u.add("users/stats/$author/love", love)
        if (type == "channel") {
            u.add("channels/stats/$id/love", love)
            u.add("channels/statsmembers/$id/$author/love", love)
        }
        Db.write(u)
    }

    private fun messageRemove(t: Map<String, Any?>) {
        val context = t.obj("context")
        val type = context.str("type")
        val id = context.id("id") ?: return
        val msgId = t.id("msgId") ?: return
        val removedBy = t.id("removedBy") ?: return
        val path = "${messagesRoot(type) ?: return}/$id/$msgId"
        val author = Db.string("$path/authorId") ?: return
        if (Db.exists("$path/deleted")) return
        // The author, or a channel's admin or moderator. The reader shows "removed by" the
        // profile name of deletedBy, so it holds the remover's uid.
        if (removedBy == author || (type == "channel" && role(id, removedBy) in setOf(ADMIN, MODERATOR))) {
            Db.write(mapOf("$path/deleted" to Db.now(), "$path/deletedBy" to removedBy))
        }
    }

    // ---------------------------------------------------------------- invitations

    /** Registered invitation ids are kept under backend/invitations (the backend's own data). */
    private fun invitationPath(id: String) = "backend/invitations/" + URLEncoder.encode(id, "UTF-8").replace(".", "%2E")

    private fun invitationRegister(t: Map<String, Any?>) {
        val uid = t.id("userId") ?: return
        val now = Db.now()
        val u = HashMap<String, Any?>()
        for (id in Db.asMap(t["invitationIds"]).values.filterIsInstance<String>().filter { it.isNotBlank() }) {
            u[invitationPath(id)] = mapOf("userId" to uid, "channelId" to t.id("channelId"), "at" to now)
        }
        Db.write(u)
    }

    /** The client watches `_state`: in progress, then the task's removal (accepted) or "invitation_accept_failed". */
    private fun invitationAccept(ref: DatabaseReference, t: Map<String, Any?>): String? {
        ref.child("_state").setValue("invitation_accept_in_progress")
        val id = t.str("invitationId")
        val registered = t.id("userId") != null && id != null && Db.exists(invitationPath(id))
        return if (registered) null else "invitation_accept_failed"
    }

    private fun MutableMap<String, Any?>.add(path: String, by: Long) {
        this[path] = Db.long(path) + by
    }

    // ---------------------------------------------------------------- derived data

    /** channels/stats/{cid}/members follows channels/members/{cid} (joins are written by the client). */
    private class MemberCounter : Watcher("channels/members") {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) = recount(snapshot.key)
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) = recount(snapshot.key)
        override fun onChildRemoved(snapshot: DataSnapshot) = recount(snapshot.key)

        private fun recount(cid: String?) {
            if (cid == null || !Db.exists("channels/all/$cid")) return
            val count = Db.children("channels/members/$cid").size.toLong()
            val u = HashMap<String, Any?>()
            if (Db.read("channels/stats/$cid/members") != count) u["channels/stats/$cid/members"] = count
            if (Db.exists("channels/publicPopular/$cid") && Db.long("channels/publicPopular/$cid/rank") != -count) {
                u["channels/publicPopular/$cid/rank"] = -count
            }
            Db.write(u)
        }
    }

    /** A channel made public (the client adds it to channels/public) also enters Popular and Recent. */
    private class PublicLists : Watcher("channels/public") {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            val cid = snapshot.key ?: return
            if (!isLive(cid)) return
            val u = HashMap<String, Any?>()
            if (!Db.exists("channels/publicPopular/$cid")) {
                u["channels/publicPopular/$cid"] = mapOf("rank" to -Db.children("channels/members/$cid").size)
            }
            if (!Db.exists("channels/publicRecent/$cid")) {
                u["channels/publicRecent/$cid"] = mapOf("rank" to -Db.long("channels/all/$cid/created"))
            }
            Db.write(u)
        }
    }
}
