/*
 * Checks backend round trips through the app's own data and domain objects, with AppTestCase
 * supplying launch, sign-in, database reads and polling. Each test first makes channels with
 * createChannel, which waits for the creation stream to finish and returns the id carried by its
 * final Success. The results are then checked in two ways: through the app's streams and by
 * reading the stored paths directly.
 */
package com.drasalin.castrapp.rules

import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.data.api.search.SearchApi
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthUserProfile
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.BackpressureStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A channel made through FirebaseChannelApi.createChannel, once the backend has created it. */
internal fun AppTestCase.createChannel(name: String, userId: String): String {
    // The Single becomes a Flowable so that await can collect every emission. With the default
    // done predicate, await returns only once the stream completes.
    val creation = await("channel $name", FirebaseChannelApi.createChannel(name, userId).toFlowable(BackpressureStrategy.BUFFER))
    // The first emission must be InProgress. The last one is cast to Success, so any other final
    // result fails the cast.
    assertEquals(Result.InProgress, creation.items.first())
    return ((creation.last() as Result.Success<*>).data as String)
}

/** The backend's round trips as the app's data and domain code make them. */
class BackendRulesTest : AppTestCase() {

    @Test
    fun createdChannelBecomesReadableWithItsName() {
        val cid = createChannel("Les Pêcheurs du Lac", "u1")
        assertEquals("Les Pêcheurs du Lac", read("channels/all/$cid/name"))
    }

    @Test
    fun sentMessageComesBackThroughTheMessageWatcher() {
        val me = launchSignedIn()
        val context = MessagingContext.Channel(createChannel("Cuisine", me))
        // The predicate is true at once, so await returns straight away and the probe keeps
        // collecting while the message is sent.
        val watched = await("watch", MessagingInteractor.watchMessages(me, context)) { true }
        val user = AuthUserProfile(userId = me, username = "Loutre Agile", color = 3)
        val sent = await("send", MessagingInteractor.sendMessage(context, user, "Bonjour à tous", null, emptyList())
                .toFlowable(BackpressureStrategy.BUFFER))
        // Sending emits one item per status change, Ongoing before Sent.
        assertEquals(listOf(OngoingStatus.Ongoing, OngoingStatus.Sent), sent.items.map { it.md.status })
        waitUntil("message back") { watched.items.isNotEmpty() }
        // The watcher's newest item must match the sent message by id, content, ownership and
        // author name.
        val back = watched.last()!!.data
        assertEquals(sent.last()!!.msgId, back.msgId)
        assertEquals(MessageContent.TextContent("Bonjour à tous"), back.content)
        assertTrue(back.md.isOwnMessage)
        assertEquals("Loutre Agile", back.author.name)
        assertEquals("Bonjour à tous", read("channels/messages/${context.channelId}/${back.msgId}/text"))
        // Both the probe's subscription and the interactor's watch for this context are released.
        watched.dispose()
        MessagingInteractor.stopWatch(context)
    }

    @Test
    fun searchFindsTheChannelByPartOfItsName() {
        launch()
        val cid = createChannel("Les Pêcheurs du Lac", uid()!!)
        createChannel("Jardinage", uid()!!)
        // The relay may still hold an earlier test's token until the new one arrives.
        val token = await("token", FirebaseAuthApi.currentAuthToken) { it.isNotEmpty() && FirebaseAuth.getUidForToken(it.last()) == uid() }.last()!!
        // The query is a lowercase fragment that keeps the accent. Only the first channel matches,
        // so exactly one result and a total of 1 are expected.
        val found = await("search", SearchApi.searchChatrooms(token, "pêcheurs du").toFlowable()).last()!!
        assertEquals(listOf(cid to "Les Pêcheurs du Lac"), found.results.map { it.id to it.name })
        assertEquals(1, found.total)
    }
}
