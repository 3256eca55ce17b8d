/*
 * Seeds public channels with chosen rank values in three indexes, one per tab, then launches the
 * app. The tests check that the Actives, Popular and Recent tabs list channels by ascending rank,
 * show stats, load the next page on scroll and open a conversation. The three tab presenters are
 * Kotlin objects that keep state from earlier tests. A @Before step therefore resets their map and
 * view state by reflection on the shared DiscoveryContentPresenter base.
 */
package com.drasalin.castrapp.discovery

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryActivesPresenter
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryContentPresenter
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryContentViewState
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryPopularPresenter
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryRecentPresenter
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Discovery's Popular / Actives / Recent tabs, their paging and opening a channel. */
class DiscoveryTest : AppTestCase() {

    @Before
    fun forgetEarlierTestsChannels() {
        // The tab presenters are app-wide objects that keep the channels they saw.
        for (p in listOf(DiscoveryActivesPresenter, DiscoveryPopularPresenter, DiscoveryRecentPresenter)) {
            // The fields are declared on DiscoveryContentPresenter, so they are looked up there
            // and set on each object. Fresh empty values keep earlier tests' channels out of the
            // lists.
            field("mDiscoveryMap").set(p, HashMap<String, Any>())
            field("mCurrentState").set(p, DiscoveryContentViewState())
        }
    }

    /**
     * isAccessible is set because the fields are not public.
     */
    private fun field(name: String) =
        DiscoveryContentPresenter::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** The db nodes channelCreate writes for a public channel, with chosen ranks. */
    private fun channel(cid: String, name: String, active: Long, popular: Long, recent: Long, messages: Long = 5) {
        // Writes all five nodes in one update so a channel never appears in a tab without its
        // stats.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf(
            "channels/all/$cid" to mapOf("name" to name, "color" to 2, "public" to true, "creator" to "someone", "created" to 1L),
            "channels/stats/$cid" to mapOf("members" to 3, "messages" to messages, "love" to 0),
            "channels/public/$cid" to mapOf("rank" to active),
            "channels/publicPopular/$cid" to mapOf("rank" to popular),
            "channels/publicRecent/$cid" to mapOf("rank" to recent)))
        idle()
    }

    private fun list(): RecyclerView = activity.findViewById(R.id.controller_discovery_popular_channels_list)

    /** Names of the channel cards laid out in the current tab, top first. */
    private fun names(): List<String> {
        val rv = list()
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.component_channel_feed_card_content_name).text.toString() }
    }

    @Test
    fun tabsListPublicChannelsByRankWithStatsAndOpenOne() {
        // Lower rank is listed first. Actives ranks -30, -20, -10 give Cuisine, Musique,
        // Jardinage, and Popular ranks -3, -2, -1 give Musique, Jardinage, Cuisine.
        channel("c1", "Jardinage", active = -10, popular = -2, recent = -30, messages = 42)
        channel("c2", "Cuisine", active = -30, popular = -1, recent = -10)
        channel("c3", "Musique", active = -20, popular = -3, recent = -20)
        launch()

        waitUntil("actives") { names() == listOf("Cuisine", "Musique", "Jardinage") }
        // "42" is Jardinage's message count, and "3" is the member count every channel here has.
        assertEquals(true, texts(list()).containsAll(listOf("42", "3")))

        click(R.id.controller_discovery_content_tab_popular, activity.window.decorView)
        waitUntil("popular") { names() == listOf("Musique", "Jardinage", "Cuisine") }
        click(R.id.controller_discovery_content_tab_recent, activity.window.decorView)
        waitUntil("recent") { names() == listOf("Jardinage", "Musique", "Cuisine") }

        // In the Recent tab the top card is Jardinage (rank -30), whose id is c1.
        list().getChildAt(0).findViewById<android.view.View>(R.id.item_discovery_channel_card).performClick()
        waitUntil("channel opened") { top is MessagingController }
        assertEquals(MessagingContext.Channel("c1"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // Ranks 1 to 25 on every index put "Salon 01" first and "Salon 25" last.
        for (i in 1..25) channel("p$i", "Salon %02d".format(i), active = i.toLong(), popular = i.toLong(), recent = i.toLong())
        launch()
        // The first page holds 20 of the 25 channels.
        waitUntil("first page") { list().adapter?.itemCount == 20 }

        // Scrolling inside the condition repeats on each check until the remaining 5 are loaded.
        waitUntil("next page") { list().scrollBy(0, 5000); list().adapter?.itemCount == 25 }
        waitUntil("last card") { names().last() == "Salon 25" }
    }
}
