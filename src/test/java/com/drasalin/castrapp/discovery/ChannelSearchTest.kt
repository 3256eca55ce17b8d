/*
 * Seeds public channels with stats, types into Discovery's search bar and checks the autocomplete
 * rows in on-screen order. Matching channels come first, then a final "Rechercher « query »" row.
 * The keyboard search action and that query row both open SearchController, which shows a result
 * count, a list paged 10 at a time with a loader cell, and each channel's stats. Each test ends by
 * opening a channel and checking the MessagingContext passed to MessagingController.
 */
package com.drasalin.castrapp.discovery

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.search.SearchController
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test

/** Discovery's search bar: autocomplete over the REST stand-in, then the full SearchController. */
class ChannelSearchTest : AppTestCase() {

    /**
     * Ids are s0, s1… by argument position, and message counts are 10 + index. This lets a test
     * map a row back to its id and its stats.
     */
    private fun channels(vararg names: String) {
        val u = HashMap<String, Any?>()
        names.forEachIndexed { i, name ->
            u["channels/all/s$i"] = mapOf("name" to name, "color" to 1, "public" to true, "creator" to "x", "created" to 1L)
            u["channels/stats/s$i"] = mapOf("members" to 4, "messages" to 10L + i, "love" to 0)
        }
        // All channel and stats nodes are written in one updateChildren call, so they appear
        // together.
        FirebaseDatabase.getInstance().reference.updateChildren(u)
        idle()
    }

    private fun discoveryInput(): EditText =
        activity.findViewById<View>(R.id.controller_discovery_search).findViewById(R.id.component_drasalin_search_bar_input)

    /**
     * Children are sorted by top because RecyclerView child order need not match layout order. A
     * row without the name view, such as the query row, falls back to all its texts joined.
     */
    private fun rows(list: RecyclerView, nameId: Int): List<String> =
        (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(nameId)?.text?.toString() ?: texts(it).joinToString() }

    private fun autocomplete(): RecyclerView = activity.findViewById(R.id.controller_discovery_search_results)

    @Test
    fun autocompleteListsMatchesAndOpensOne() {
        channels("Cuisine du monde", "Cuisine", "Jardin")
        launch()
        waitUntil("discovery") { activity.findViewById<View>(R.id.controller_discovery_search) != null }

        discoveryInput().setText("cuisine")
        waitUntil("autocomplete") {
            // "Cuisine" (s1) is listed above "Cuisine du monde" (s0), and the query row comes
            // last.
            rows(autocomplete(), R.id.component_channel_card_content_small_name) ==
                listOf("Cuisine", "Cuisine du monde", "Rechercher « cuisine »")
        }
        // Child 0 is "Cuisine", whose id is s1 because it was the second name passed to
        // channels().
        autocomplete().getChildAt(0).findViewById<View>(R.id.item_search_result_card).performClick()
        waitUntil("channel opened") { top is MessagingController }
        assertEquals(MessagingContext.Channel("s1"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }

    @Test
    fun keyboardSearchForNothingShowsTheEmptyResult() {
        channels("Cuisine")
        launch()
        waitUntil("discovery") { activity.findViewById<View>(R.id.controller_discovery_search) != null }

        discoveryInput().setText("zzz")
        waitUntil("only the query row") {
            rows(autocomplete(), R.id.component_channel_card_content_small_name) == listOf("Rechercher « zzz »")
        }
        // Fires the IME search action on the field directly instead of sending a key press.
        discoveryInput().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("search screen") { top is SearchController && top.view != null }
        waitUntil("empty result") {
            view<TextView>(R.id.controller_search_count).text == "0" &&
                view<RecyclerView>(R.id.controller_search_results).childCount == 0
        }
        // The query typed on Discovery is carried into the search screen's own bar.
        assertEquals("zzz", view<EditText>(R.id.component_drasalin_search_bar_input).text.toString())

        // The first edit of the query on the search screen searches.
        view<EditText>(R.id.component_drasalin_search_bar_input).setText("cuisine")
        waitUntil("new result") { view<TextView>(R.id.controller_search_count).text == "1" }
    }

    @Test
    fun searchForRowOpensPagedResultsWithStats() {
        // Twelve names, "Salon 00" to "Salon 11", which is more than one page of 10.
        channels(*Array(12) { "Salon %02d".format(it) })
        launch()
        waitUntil("discovery") { activity.findViewById<View>(R.id.controller_discovery_search) != null }
        discoveryInput().setText("salon")
        waitUntil("query row") { rows(autocomplete(), R.id.component_channel_card_content_small_name).lastOrNull() == "Rechercher « salon »" }
        val rowCount = autocomplete().childCount
        // The last child is the query row, found by its own card id rather than the result card
        // id.
        autocomplete().getChildAt(rowCount - 1).findViewById<View>(R.id.item_search_query_card).performClick()
        waitUntil("search screen") { top is SearchController && top.view != null }
        val results = view<RecyclerView>(R.id.controller_search_results)
        // The first page of 10, then a loader cell while more remain.
        waitUntil("first page") { view<TextView>(R.id.controller_search_count).text == "12" && results.adapter?.itemCount == 11 }
        // "Salon 00" is s0, whose message count is 10 + 0 = 10, hence the "10" among its texts.
        waitUntil("stats") { rows(results, R.id.component_channel_feed_card_content_name).firstOrNull() == "Salon 00" && texts(results.getChildAt(0)).contains("10") }

        // scrollBy sits inside the condition, so it runs on every check until the last two results
        // load. The count then goes from 10 results plus one loader to 12.
        waitUntil("second page") { results.scrollBy(0, 5000); results.adapter?.itemCount == 12 }
        waitUntil("last result") { rows(results, R.id.component_channel_feed_card_content_name).last() == "Salon 11" }
        // The last result "Salon 11" has id s11.
        results.getChildAt(results.childCount - 1).findViewById<View>(R.id.item_discovery_channel_card).performClick()
        waitUntil("channel opened") { top is MessagingController }
        assertEquals(MessagingContext.Channel("s11"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }
}
