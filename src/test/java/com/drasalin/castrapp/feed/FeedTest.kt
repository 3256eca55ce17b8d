/*
 * Seeds channels, their messages and the user's feed, favorite and chat entries after launch, then
 * opens the Feed page from Home. Each tab's cards are checked in layout order: names, unseen
 * counts, last message texts and chat previews. Entries appear newest lastUpdate first, the
 * Favorite tab shows on opening, and clicking a card opens MessagingController with the matching
 * channel or chat context. Other tests cover the empty state with nothing seeded and paging in the
 * All tab, 10 entries and then the rest on scroll.
 */
package com.drasalin.castrapp.feed

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Feed page (page 2 of HomeController) and its All / Favorite / Chat tabs. */
class FeedTest : AppTestCase() {

    private fun update(u: Map<String, Any?>) {
        FirebaseDatabase.getInstance().reference.updateChildren(u)
        idle()
    }

    /** A channel with three messages by Bob, the user having seen the first (as sendMsg and a visit leave it). */
    private fun channelInFeed(me: String, cid: String, name: String, lastUpdate: Long, favorite: Boolean = false, all: Boolean = true) {
        // lastMsgId m1 marks the first of three messages as seen, which gives an unseen count of 3
        // - 1 = 2.
        val u = hashMapOf<String, Any?>(
            "users/profiles/bob" to mapOf("name" to "Bob", "color" to 3),
            "channels/all/$cid" to mapOf("name" to name, "color" to 2, "public" to true, "creator" to "bob", "created" to 1L),
            "channels/stats/$cid" to mapOf("members" to 2, "messages" to 3, "love" to 0),
            "users/channels/$me/$cid/lastMsgId" to "m1")
        // With all = false the channel gets no All entry, so it appears only in Favorite.
        if (all) u["users/feed/$me/$cid"] = mapOf("lastUpdate" to lastUpdate, "channel" to mapOf("update" to "message"))
        for (i in 1..3) u["channels/messages/$cid/m$i"] = mapOf("authorId" to "bob", "name" to "Bob", "color" to 3, "text" to "$name $i", "createdAt" to i)
        if (favorite) u["users/feedFavorites/$me/$cid"] = mapOf("lastUpdate" to lastUpdate, "channel" to mapOf("update" to "favorited"))
        update(u)
    }

    private fun openFeed() {
        waitUntil("home") { top is HomeController && top.view != null }
        click(R.id.component_toolbar_home_icon_end, activity.window.decorView)
        waitUntil("feed tab") { activity.findViewById<View>(R.id.controller_feed_tab_list) != null }
    }

    private fun feedList(): RecyclerView = activity.findViewById(R.id.controller_feed_tab_list)

    private fun cards(id: Int): List<String> {
        val rv = feedList()
        // Sorted by top for visual order. mapNotNull skips cards that lack the asked-for view.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
            .mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun tabsShowChannelsAndChatsByLastUpdateAndOpenThem() {
        launch()
        val me = uid()!!
        // One live last-message watch per channel (FirebaseMessageApi), so no channel is in two tabs here.
        channelInFeed(me, "c3", "Plage", lastUpdate = 50, favorite = true, all = false)
        channelInFeed(me, "c1", "Jardin", lastUpdate = 100)
        channelInFeed(me, "c2", "Cuisine", lastUpdate = 200)
        update(mapOf(
            "users/profiles/ann" to mapOf("name" to "Ann", "color" to 4),
            "users/chats/$me/k1" to mapOf("with" to "ann", "lastMsgId" to "x1"),
            "chats/messages/k1/x1" to mapOf("authorId" to "ann", "name" to "Ann", "text" to "Salut !", "createdAt" to 5),
            "users/feedChats/$me/k1" to mapOf("lastUpdate" to 300, "chat" to "ann")))
        openFeed()

        // Favorite is the first tab shown.
        waitUntil("favorites") { cards(R.id.component_channel_feed_card_content_name) == listOf("Plage") }

        click(R.id.controller_feed_tab_all, activity.window.decorView)
        waitUntil("all, newest first, with unread count and last message") {
            // Cuisine (200) is above Jardin (100). Each has 2 unseen messages, and its last
            // message is "<name> 3".
            cards(R.id.component_channel_feed_card_content_name) == listOf("Cuisine", "Jardin") &&
                cards(R.id.component_channel_feed_card_content_unseen_count) == listOf("2", "2") &&
                cards(R.id.item_feed_channel_last_message_text) == listOf("Cuisine 3", "Jardin 3")
        }

        // Child 1 is Jardin, whose id is c1.
        feedList().getChildAt(1).findViewById<View>(R.id.item_feed_channel_content).performClick()
        waitUntil("channel opened") { top is MessagingController }
        assertEquals(MessagingContext.Channel("c1"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
        // Going back returns to Home with the feed still shown, so the chat tab can be clicked.
        router.handleBack()
        waitUntil("back on the feed") { top is HomeController && activity.findViewById<View>(R.id.controller_feed_tab_chat) != null }

        click(R.id.controller_feed_tab_chat, activity.window.decorView)
        waitUntil("chats") {
            cards(R.id.item_feed_message_username) == listOf("Ann") && cards(R.id.item_feed_message_content) == listOf("Salut !")
        }
        feedList().getChildAt(0).findViewById<View>(R.id.item_feed_message_card).performClick()
        waitUntil("chat opened") { top is MessagingController }
        // A chat context carries both the chat id and the other user's id.
        assertEquals(MessagingContext.Chat("k1", "ann"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }

    @Test
    fun emptyTabShowsItsEmptyState() {
        launch()
        openFeed()
        // Nothing is seeded, and Favorite is the first tab, so its empty title is shown.
        waitUntil("empty favorites") {
            activity.findViewById<View>(R.id.controller_feed_tab_empty_state).visibility == View.VISIBLE &&
                texts().contains(activity.getString(R.string.feed_favorite_empty_title))
        }
    }

    @Test
    fun scrollingToTheBottomLoadsOlderItems() {
        launch()
        val me = uid()!!
        val u = HashMap<String, Any?>()
        // Twelve news entries with lastUpdate 1 to 12. Newest first puts "Info 12" at the top and
        // "Info 01" last.
        for (i in 1..12) u["users/feed/$me/n$i"] = mapOf("lastUpdate" to i, "news" to mapOf("title" to "Info %02d".format(i), "created" to i))
        update(u)
        openFeed()
        click(R.id.controller_feed_tab_all, activity.window.decorView)
        // The first page holds 10 of the 12 entries.
        waitUntil("first page") { feedList().adapter?.itemCount == 10 }

        // Scrolling inside the condition repeats on each check until the remaining 2 are loaded.
        waitUntil("older page") { feedList().scrollBy(0, 5000); feedList().adapter?.itemCount == 12 }
        waitUntil("oldest last") { cards(R.id.item_feed_news_title).last() == "Info 01" }
    }
}
