/*
 * Seeds channels, chats and the user's feed entries after launch, opens a feed tab and clicks
 * buttons inside individual cards. Each step then checks both the database node the action writes
 * or deletes and the cards left on screen. Cards are found by any text they contain, not by
 * position, so steps still work as cards move or vanish. Dismiss buttons remove one panel each,
 * expand toggles the entry's open flag, and remove drops a channel's entry and membership, or a
 * chat's feed entry while the chat stays.
 */
package com.drasalin.castrapp.feed

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Actions on feed cards: panels, expand, removals and news, each written to the database. */
class FeedActionsTest : AppTestCase() {

    private fun update(u: Map<String, Any?>) {
        FirebaseDatabase.getInstance().reference.updateChildren(u)
        idle()
    }

    /**
     * Returns a mutable map so several channels and extra paths can be merged into one update.
     */
    private fun channel(cid: String, name: String) = hashMapOf<String, Any?>(
        "channels/all/$cid" to mapOf("name" to name, "color" to 2, "public" to true, "creator" to "bob", "created" to 1L),
        "channels/stats/$cid" to mapOf("members" to 2, "messages" to 1, "love" to 0),
        "channels/messages/$cid/m1" to mapOf("authorId" to "bob", "name" to "Bob", "text" to "Coucou", "createdAt" to 1))

    private fun openTab(tab: Int) {
        // The feed is reached from Home's toolbar end icon. The tab view must exist before it can
        // be clicked.
        waitUntil("home") { top is HomeController && top.view != null }
        click(R.id.component_toolbar_home_icon_end, activity.window.decorView)
        waitUntil("feed") { activity.findViewById<View>(tab) != null }
        click(tab, activity.window.decorView)
    }

    private fun list(): RecyclerView = activity.findViewById(R.id.controller_feed_tab_list)

    /** The card (list child) whose text views include text, or null. */
    private fun card(text: String): View? {
        val rv = list()
        // The first child whose texts include the given text. Null once no card shows it, which
        // the removal checks rely on.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).contains(text) }
    }

    private fun clickIn(text: String, id: Int) {
        // The !! fails at once if the card has gone.
        card(text)!!.findViewById<View>(id).performClick()
        idle()
    }

    private fun shown(text: String, id: Int) = card(text)?.findViewById<View>(id)?.visibility == View.VISIBLE

    @Test
    fun panelsExpandAndRemovalsChangeTheFeed() {
        launch()
        val me = uid()!!
        val u = channel("c1", "Jardin")
        u.putAll(channel("c2", "Cuisine"))
        u["users/profiles/bob"] = mapOf("name" to "Bob", "color" to 3)
        u["channels/members/c1/$me"] = mapOf("online" to false, "lastSeen" to 1)
        // c1 carries two panels, invite and warn, and is the newer entry (lastUpdate 200 against
        // 100).
        u["users/feed/$me/c1"] = mapOf("lastUpdate" to 200, "open" to true, "channel" to mapOf("update" to "invite",
            "invite" to mapOf("at" to 1, "from" to "bob"), "warn" to mapOf("at" to 1, "from" to "bob", "reason" to "spam")))
        u["users/feed/$me/c2"] = mapOf("lastUpdate" to 100, "open" to true,
            "channel" to mapOf("update" to "ban", "ban" to mapOf("at" to 1, "from" to "bob", "reason" to "insultes")))
        update(u)
        openTab(R.id.controller_feed_tab_all)

        val invite = activity.getString(R.string.feed_channel_user_invite, "Bob")
        val warn = activity.getString(R.string.feed_channel_user_warn, "spam")
        // All three panels are found by their formatted texts, each filled with a name or a
        // reason.
        waitUntil("panels") { card(invite) != null && card(warn) != null && card(activity.getString(R.string.feed_channel_user_ban, "insultes")) != null }

        clickIn("Jardin", R.id.item_feed_channel_invite_dismiss)
        waitUntil("invite dismissed") { read("users/feed/$me/c1/channel/invite") == null && card(invite) == null }
        clickIn("Jardin", R.id.item_feed_channel_warn_dismiss)
        waitUntil("warn dismissed") { read("users/feed/$me/c1/channel/warn") == null && card(warn) == null }
        // Dismissing panels deletes only their nodes. The entry's update field is still "invite".
        assertEquals("invite", read("users/feed/$me/c1/channel/update"))

        clickIn("Cuisine", R.id.item_feed_channel_expand)
        // Entries start with open true, so the first click collapses and the second expands.
        waitUntil("collapsed") { read("users/feed/$me/c2/open") == false && !shown("Cuisine", R.id.item_feed_channel_additional_layout) }
        clickIn("Cuisine", R.id.item_feed_channel_expand)
        waitUntil("expanded") { read("users/feed/$me/c2/open") == true && shown("Cuisine", R.id.item_feed_channel_additional_layout) }

        // Dismissing a ban drops the channel's feed entry.
        clickIn("Cuisine", R.id.item_feed_channel_ban_dismiss)
        // Unlike the invite and warn panels, dismissing the ban deletes the whole c2 entry.
        waitUntil("ban dismissed") { read("users/feed/$me/c2") == null && card("Cuisine") == null }

        // Removing a channel also leaves it.
        clickIn("Jardin", R.id.item_feed_channel_remove_button)
        waitUntil("channel removed") { read("users/feed/$me/c1") == null && card("Jardin") == null }
        // Removing the channel also deletes the user's membership node.
        assertNull(read("channels/members/c1/$me"))
        // Later activity in the left channel doesn't bring it back.
        val later = channel("c3", "Musique")
        // A new message count on the left channel is written together with a new channel's entry.
        // Waiting for Musique shows the update was applied before Jardin is checked.
        later["channels/stats/c1/messages"] = 9
        later["users/feed/$me/c3"] = mapOf("lastUpdate" to 300, "channel" to mapOf("update" to "message"))
        update(later)
        waitUntil("other channel shown") { card("Musique") != null }
        assertNull(card("Jardin"))
    }

    @Test
    fun removingAChatDropsItFromTheChatTab() {
        launch()
        val me = uid()!!
        update(mapOf(
            "users/profiles/ann" to mapOf("name" to "Ann", "color" to 4),
            "users/chats/$me/k1" to mapOf("with" to "ann", "lastMsgId" to "x1"),
            "chats/messages/k1/x1" to mapOf("authorId" to me, "text" to "Salut", "createdAt" to 5),
            "users/feedChats/$me/k1" to mapOf("lastUpdate" to 300, "chat" to "ann")))
        openTab(R.id.controller_feed_tab_chat)
        // The last message's author is the user, so the card uses the own-message format.
        waitUntil("chat card") { card("Ann") != null && card(activity.getString(R.string.feed_chat_own_message, "Salut")) != null }

        clickIn("Ann", R.id.item_feed_chat_remove_button)
        waitUntil("chat removed") { read("users/feedChats/$me/k1") == null && card("Ann") == null }
        // Only the feed entry is removed; the chat itself remains under users/chats.
        assertEquals("ann", read("users/chats/$me/k1/with"))
    }
}
