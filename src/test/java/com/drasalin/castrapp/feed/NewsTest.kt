/*
 * Checks that news items written under news/all end up in the signed-in user's feed, and that a
 * copied item can be dismissed. It also checks that only items newer than the user's stored
 * lastSeenId are copied. The news helper seeds items whose body is derived from the title, and
 * card later matches rows by those strings. openAllTab must run after launch, because it waits for
 * the home screen before it opens the feed's "all" tab.
 */
package com.drasalin.castrapp.feed

import android.support.v7.widget.RecyclerView
import android.view.View
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** NewsInteractor.updateLatestNews, started by MainActivity: news/all items copied into the user's feed. */
class NewsTest : AppTestCase() {

    /**
     * Each item's text is "Texte de " plus its title, so a title of "Vue" gets the text "Texte de
     * Vue".
     */
    private fun news(id: String, title: String, created: Long) =
        write("news/all/$id", mapOf("created" to created, "title" to title, "text" to "Texte de $title"))

    private fun list(): RecyclerView = activity.findViewById(R.id.controller_feed_tab_list)

    /**
     * Only the list's current children are searched, which are the rows laid out now and not every
     * item in the adapter; the result is null when no row's texts contain the string.
     */
    private fun card(text: String): View? =
        (0 until list().childCount).map { list().getChildAt(it) }.firstOrNull { texts(it).contains(text) }

    private fun openAllTab() {
        // The toolbar icon is clicked only once HomeController is on top with its view created.
        waitUntil("home") { top is HomeController && top.view != null }
        click(R.id.component_toolbar_home_icon_end, activity.window.decorView)
        waitUntil("feed") { activity.findViewById<View>(R.id.controller_feed_tab_all) != null }
        click(R.id.controller_feed_tab_all, activity.window.decorView)
    }

    @Test
    fun newNewsReachesTheFeedAndCanBeDismissed() {
        news("n0", "Vieille", created = System.currentTimeMillis() - 2 * 3600_000)
        launch()
        val me = uid()!!
        openAllTab()
        // n1 is written after the feed tab is already open, so it has to reach the screen while
        // the app runs.
        news("n1", "Nouvelle version", created = System.currentTimeMillis())

        waitUntil("news in feed") { card("Nouvelle version") != null && card("Texte de Nouvelle version") != null }
        // lastSeenId moves to the item just copied.
        assertEquals("n1", read("users/news/$me/lastSeenId"))
        assertNull(read("users/feed/$me/n0"))

        card("Nouvelle version")!!.findViewById<View>(R.id.item_feed_news_dismiss).performClick()
        // Both the database entry and the on-screen card have to disappear.
        waitUntil("news dismissed") { read("users/feed/$me/n1") == null && card("Nouvelle version") == null }
    }

    @Test
    fun onlyNewsAfterTheLastSeenOneIsCopied() {
        val auth = FirebaseAuth.getInstance()
        // The anonymous sign-in happens before launch, so the uid is known in time to seed
        // lastSeenId for it.
        auth.signInAnonymously(); idle()
        val me = auth.currentUser!!.uid
        // The created values 1, 2 and 3 order the items. With lastSeenId at n1, the test expects
        // n2 and n3 to be copied, n1 to be skipped, and lastSeenId to end at n3.
        news("n1", "Vue", created = 1)
        news("n2", "Pas vue", created = 2)
        news("n3", "Pas vue non plus", created = 3)
        write("users/news/$me/lastSeenId", "n1")
        launch()

        waitUntil("copied") { read("users/feed/$me/n3") != null && read("users/feed/$me/n2") != null }
        assertNull(read("users/feed/$me/n1"))
        assertEquals("n3", read("users/news/$me/lastSeenId"))
        // Inside the feed entry, the copied item sits under a "news" child.
        assertEquals("Pas vue", read("users/feed/$me/n2/news/title"))
    }
}
