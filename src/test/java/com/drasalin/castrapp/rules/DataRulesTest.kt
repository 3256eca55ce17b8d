/*
 * Exercises the Firebase data classes against the test database: each test writes nodes with set,
 * watches the APIs' Flowables through Probe and await, and checks the results. It covers how
 * absent and present values map, how listeners detach when stopped, re-watched or cleared, the
 * event types of child watchers, and where pages start and end. Probe records emissions in a
 * thread-safe way for later checks. await subscribes one and polls with waitUntil until a
 * condition holds or the stream completes.
 */
package com.drasalin.castrapp.rules

import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.data.FirebaseSingleQueryChildWatcher
import com.drasalin.castrapp.data.channel.ChannelRulesDTO
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.message.FirebaseMessageApi
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections

/** Everything a stream gave, for tests that watch it over time. */
internal class Probe<T : Any>(source: Flowable<T>) {
    /**
     * Callbacks may arrive on threads other than the test's, so the list is synchronized.
     */
    private val received: MutableList<T> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile, so the polling loop sees completion and errors set from the callback thread.
     */
    @Volatile var completed = false
    @Volatile var error: Throwable? = null
    /**
     * Subscribing in the initializer catches items emitted during subscribe. received is declared
     * above, so it already exists then.
     */
    private val subscription = source.subscribe({ received.add(it) }, { error = it }, { completed = true })
    /**
     * Copies the list under its lock, so a caller can iterate while new items keep arriving.
     */
    val items: List<T> get() = synchronized(received) { received.toList() }
    fun last(): T? = items.lastOrNull()
    fun dispose() = subscription.dispose()
}

/** Subscribes, then idles until the items satisfy done (an error fails at once). */
internal fun <T : Any> AppTestCase.await(what: String, source: Flowable<T>, done: (List<T>) -> Boolean = { false }): Probe<T> {
    val probe = Probe(source)
    // An error ends the wait at once, wrapped in an AssertionError. Otherwise completion or the
    // done predicate ends it; the default predicate waits for completion.
    waitUntil(what) { probe.error?.let { throw AssertionError(what, it) }; probe.completed || done(probe.items) }
    return probe
}

/**
 * The returned task is not awaited. Tests see the write through their watchers or waitUntil.
 */
internal fun set(path: String, value: Any?) = FirebaseDatabase.getInstance().getReference(path).setValue(value)

/** Data classes on the database stand-in: watchers' mapping and stop, and paging. */
class DataRulesTest : AppTestCase() {

    @Test
    fun valueWatchersMapEachSetValueAndStopWhenCleared() {
        // Each watcher is awaited only until its first value, which comes from the node before
        // anything is written.
        val members = await("counts", FirebaseChannelApi.watchChannelMembersCount("c1")) { it.isNotEmpty() }
        val empty = await("empty", FirebaseChannelApi.isRoomEmpty("c1")) { it.isNotEmpty() }
        val creator = await("creator", FirebaseChannelApi.getChannelCreator("c2")) { it.isNotEmpty() }
        val rules = await("rules", FirebaseChannelApi.watchChannelRules("c1")) { it.isNotEmpty() }
        val member = await("member", FirebaseChannelApi.isChannelMember("c1", "u1")) { it.isNotEmpty() }
        // An absent node maps to each watcher's default.
        assertEquals(listOf(0L, true, Result.InProgress, ChannelRulesDTO(), false),
                listOf(members.last(), empty.last(), creator.last(), rules.last(), member.last()))

        set("channels/stats/c1", mapOf("members" to 3, "messages" to 2))
        set("channels/all/c2/creator", "u1")
        set("channels/rules/c1", mapOf("public" to false, "registeredOnly" to true))
        set("channels/members/c1/u1", mapOf("online" to true))
        // Waits on the first and the last of the four writes, then checks the other three values.
        waitUntil("values") { members.last() == 3L && member.last() == true }
        assertEquals(listOf(false, Result.Success("u1"), ChannelRulesDTO(false, true)),
                listOf(empty.last(), creator.last(), rules.last()))

        // Watching a path again detaches the earlier listener; clearing detaches the rest.
        val members2 = await("counts again", FirebaseChannelApi.watchChannelMembersCount("c1")) { it.isNotEmpty() }
        FirebaseChannelApi.stopIsRoomEmptyWatcher()
        FirebaseChannelApi.stopWatchingChannelRules("c1")
        FirebaseChannelApi.stopWatchingChannelMembership()
        // Sizes are taken after the stops. members counts too, because watching the same path
        // again replaced its listener.
        val seen = listOf(members, empty, rules, member).map { it.items.size }
        set("channels/stats/c1", mapOf("members" to 4, "messages" to 0))
        set("channels/rules/c1", mapOf("public" to true))
        set("channels/members/c1/u1", null)
        waitUntil("second watcher") { members2.last() == 4L }
        // No stopped or replaced probe received the writes that followed.
        assertEquals(seen, listOf(members, empty, rules, member).map { it.items.size })
        FirebaseChannelApi.clearChannelMembersWatcher()
        set("channels/stats/c1/members", 5)
        idle()
        assertEquals(4L, members2.last())
    }

    @Test
    fun childWatchersMapRanksDropNullsAndEndOnTheNextQuery() {
        // Ranks mix a whole number, a fraction and a child with no rank, to exercise each mapping
        // case.
        for (id in listOf("a", "b", "c")) set("channels/all/$id", mapOf("name" to "Canal $id", "public" to true))
        set("channels/public", mapOf("a" to mapOf("rank" to -5), "b" to mapOf("rank" to 2.5), "c" to mapOf("open" to true)))
        val active = await("actives", FirebaseChannelApi.discoverPublicActiveChannels()) { it.size == 3 }
        // Whole ranks come back as Long and a missing rank sorts last, at 1000.
        assertEquals(mapOf("a" to -5.0, "b" to 2.5, "c" to 1000.0), active.items.associate { it.data.first to it.data.third })
        // The second element of each triple is the channel read from channels/all.
        assertEquals("Canal b", active.items.first { it.data.first == "b" }.data.second.name)
        assertTrue(active.items.all { it.type == IncomingType.ADDED })
        set("channels/public/b", null)
        waitUntil("removed") { active.last()?.type == IncomingType.REMOVED }
        assertEquals("b", active.last()!!.data.first)

        val db = FirebaseDatabase.getInstance()
        // The mapper returns null for key c, and those children emit nothing.
        val watcher = FirebaseSingleQueryChildWatcher<String>(BackpressureStrategy.BUFFER) { s -> s.key.takeIf { it != "c" } }
        // channels/public now holds a and c. c maps to null, so one item, "a", is expected.
        val first = await("first query", watcher.watch(db.getReference("channels/public"))) { it.size == 1 }
        assertEquals(listOf("a"), first.items.map { it.data })
        // Watching a new query ends the previous stream. channels/all holds a, b and c, which
        // yields a and b.
        val second = await("second query", watcher.watch(db.getReference("channels/all"))) { it.size == 2 }
        assertTrue(first.completed)
        assertEquals(listOf("a", "b"), second.items.map { it.data })
        // Clearing completes the stream that is still active.
        watcher.clear()
        assertTrue(second.completed)
    }

    @Test
    fun pagesContinueByKeyOrRankWithoutRepeatingTheAnchor() {
        // Zero padding makes key order match number order, so k09 sorts before k10.
        fun key(i: Int) = "k%02d".format(i)
        set("channels/members/c1", (0 until 25).associate { key(it) to mapOf("online" to false) })
        // Pages hold 10 members and begin just after the given key. From 25 members, starting
        // after k09 gives k10..k19 and after k19 gives the last five.
        val members = listOf(null, key(9), key(19)).map { start ->
            await("members after $start", FirebaseChannelApi.getChannelMembersPage("c1", start)).items
        }
        assertEquals(listOf((0..9), (10..19), (20..24)).map { r -> r.map(::key) }, members)

        set("channels/public", (0 until 30).associate { key(it) to mapOf("rank" to it) })
        // Continuing after rank 19 at key k19 gives ranks 20 through 29, returned as doubles.
        val ranks = await("next ranks", FirebaseChannelApi.discoverPublicActiveChannelsNextPage(key(19), 19.0)).items
        assertEquals((20..29).map { key(it) to it.toDouble() }, ranks)

        set("channels/messages/c1", (0 until 30).associate { key(it) to mapOf("authorId" to "u1", "text" to "m$it") })
        // The previous page before k25 holds 20 messages, k05..k24, in ascending order without the
        // anchor.
        val older = await("older messages", FirebaseMessageApi.loadPreviousPage("channels/messages", "c1", key(25))).items
        assertEquals((5..24).map(::key), older.map { it.first })
        assertEquals("m5", older.first().second.text)

        set("users/feed/u1", (0 until 15).associate { key(it) to mapOf("lastUpdate" to it * 10) })
        // The anchor k10 has lastUpdate 100. The next page holds the ten items below it,
        // lastUpdates 0..90, in ascending key order.
        val feed = await("feed page", FirebaseUserApi.loadFeedNextPage(FeedType.ALL, "u1", key(10), 100.0)).items
        assertEquals((0..9).map(::key), feed.map { it.first })
    }
}
