/*
 * Runs the messaging screen through Robolectric with data seeded in the app's database. Each test
 * launches the app, writes the paths it needs, and pushes a MessagingController with open. It then
 * drives the input and list views and polls with waitUntil until the screen text or stored data
 * matches. The helpers read the list adapters' backing values, search visible TextViews, and step
 * the main looper one task at a time to catch short-lived states. They also listen to the sendMsg
 * queue. The bot test swaps Rx's global computation scheduler for a TestScheduler and restores it
 * in finally, so later tests are not left on a frozen clock.
 */
package com.drasalin.castrapp.conversation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.components.input.MagicWordListAdapter
import com.drasalin.castrapp.ui.containers.channel.settings.ChannelSettingsController
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.messaging.messages.ChannelMessagesAdapter
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * A conversation as the user meets it: opening a channel, chat or chatroom, reading and paging,
 * writing text, mentions, magic words and pictures, the bot's local messages and a private chat.
 */
class ConversationTest : AppTestCase() {

    /**
     * This is taken once per test instance, so every relative createdAt in a test is measured from
     * the same instant.
     */
    private val now = System.currentTimeMillis()

    /** Opens a conversation the way the discovery list does when a channel card is clicked. */
    private fun open(context: MessagingContext) {
        // The controller learns which conversation to show from the context under KEY_CONTEXT. The
        // wait also requires a view, because every helper searches inside top.view.
        val args = Bundle()
        args.putSerializable(MessagingController.KEY_CONTEXT, context)
        router.pushController(RouterTransaction.with(MessagingController(args))
                .pushChangeHandler(VerticalChangeHandler()).popChangeHandler(VerticalChangeHandler()))
        waitUntil("conversation") { top is MessagingController && top.view != null }
    }

    /** Channel c1 "Les amis" where the signed-in user has role, with Bob's messages (text to createdAt). */
    private fun channel(role: String, creator: String = "bob", vararg messages: Pair<String, Long>) {
        // The channel record, the user's role and the message count are seeded before the screen
        // opens, and the count equals the number of messages passed in.
        write("channels/all/c1", mapOf("name" to "Les amis", "color" to 1, "public" to true, "creator" to creator,
                "description" to "On parle de tout"))
        write("channels/roles/c1/${uid()}", role)
        write("channels/stats/c1/messages", messages.size)
        write("users/profiles/bob", mapOf("name" to "Bob", "color" to 2))
        // Message ids start at m100 and follow argument order, so three messages get m100, m101
        // and m102.
        messages.forEachIndexed { i, (text, at) -> bob("c1", "m" + (100 + i), text, at) }
    }

    private fun bob(cid: String, id: String, text: String, at: Long) =
            write("channels/messages/$cid/$id", mapOf("authorId" to "bob", "name" to "Bob", "color" to 2, "text" to text, "createdAt" to at))

    /**
     * This reads the adapter's backing list directly, so it includes header and bot entries and
     * items that are not laid out.
     */
    private fun messages(): List<Message> = (view<RecyclerView>(R.id.controller_messaging_messages).adapter as ChannelMessagesAdapter).mValues

    private fun type(text: String) {
        view<EditText>(R.id.component_drasalin_message_input_text).setText(text)
        // Idling lets the text watchers and anything they post run before the caller checks the
        // send button or the suggestions.
        idle()
    }

    private fun sendEnabled() = view<View>(R.id.component_drasalin_message_input_button_send).isEnabled

    private fun find(text: String, v: View = top.view!!): View? {
        // A branch that is invisible or gone is skipped as a whole, so only text a user could see
        // is found. The search is depth-first and returns the first match.
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(text, v.getChildAt(i))?.let { return it }
        return null
    }

    /** The list item (or its clickable part) holding text: a magic word card, a bot button. */
    private fun item(text: String, root: Int): View {
        waitUntil("'$text' shown") { find(text, view(root)) != null }
        var v = find(text, view(root))!!
        // This climbs from the text to the first ancestor with a click listener. It stops at a
        // direct child of a RecyclerView, so a row without a listener is returned as the row
        // itself.
        while (!v.hasOnClickListeners() && v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun clickText(text: String, root: Int = R.id.controller_messaging_magic_words) {
        item(text, root).performClick()
        idle()
    }

    private fun magicWords() = (view<RecyclerView>(R.id.controller_messaging_magic_words).adapter as MagicWordListAdapter).mValues

    private fun showBotMessage(id: String) {
        // Scrolling to the bot message gets it laid out, so find can reach its views.
        view<RecyclerView>(R.id.controller_messaging_messages).scrollToPosition(messages().indexOfFirst { it.id == id })
        idle()
    }

    /** A short touch on a message card. */
    private fun tap(v: View) {
        // Down and up at the same point 50 ms apart make a short tap, and both events share the
        // same down time t.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    /** Runs the main looper one task at a time until done (which must not idle it); whether seen held after some task. */
    private fun sawBefore(done: () -> Boolean, seen: () -> Boolean): Boolean {
        // Unlike waitUntil, this keeps control between single looper tasks, so a state that
        // appears and is gone again before done holds can still be seen. It sleeps 5 ms while the
        // queue is empty and fails after 8 seconds.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 8000
        var saw = false
        while (!done()) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // Once seen has held, saw stays true even if the state later disappears.
            saw = saw || seen()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        }
        return saw
    }

    /** The sendMsg tasks the app writes, as the backend receives them. */
    private fun recordTasks(): List<Map<*, *>> {
        // The listener fills the list as tasks are added after this call, so callers must start
        // recording before they send. The returned list keeps growing as tasks arrive.
        val tasks = ArrayList<Map<*, *>>()
        FirebaseDatabase.getInstance().getReference("queues/tasks/sendMsg").addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(s: DataSnapshot, p: String?) { tasks.add(s.value as Map<*, *>) }
            override fun onChildChanged(s: DataSnapshot, p: String?) {}
            override fun onChildRemoved(s: DataSnapshot) {}
            override fun onChildMoved(s: DataSnapshot, p: String?) {}
            override fun onCancelled(e: DatabaseError) {}
        })
        return tasks
    }

    @Suppress("UNCHECKED_CAST")
    private fun stored(path: String) = (read(path) as? Map<String, Map<String, Any?>>).orEmpty()

    @Test
    fun openingAChannelShowsItsHeaderLiveMessagesSeparatorsAndAdminButtons() {
        launch()
        // 2 and 3 March 2020 at noon UTC: a day apart, so a separator dates the second one.
        channel("admin", "bob", "Salut" to 1583150400000, "Ça va ?" to 1583236800000)
        open(MessagingContext.Channel("c1"))

        // The date separator must stand between the two messages, with both texts shown.
        waitUntil("messages") { texts().containsAll(listOf("Salut", "mar. 03 mars 2020", "Ça va ?")) }
        // This message is written after the screen is open, so it tests the live listener rather
        // than the first load.
        bob("c1", "m200", "Vous êtes là ?", now)
        waitUntil("live message") { texts().contains("Vous êtes là ?") }
        view<RecyclerView>(R.id.controller_messaging_messages).scrollToPosition(0)
        waitUntil("header row") { texts().containsAll(listOf("On parle de tout", activity.getString(R.string.item_message_header_welcome))) }
        assertEquals(2, texts().count { it == "Les amis" })
        waitUntil("loader hidden") { view<View>(R.id.controller_messaging_loader).visibility == View.GONE }
        assertEquals(View.VISIBLE, view<View>(R.id.controller_messaging_configure_channel_button).visibility)
        // As an admin the user sees configure and share but not the members button, which the next
        // test shows only for a moderator.
        assertEquals(View.GONE, view<View>(R.id.controller_messaging_members_button).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.controller_messaging_share_button).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.component_drasalin_message_input_text).visibility)
        // The user is counted as present in the channel.
        assertEquals(true, read("channels/members/c1/${uid()}/online"))
    }

    @Test
    fun theRoleDecidesTheButtonsAndTheInput() {
        launch()
        channel("moderator")
        open(MessagingContext.Channel("c1"))
        // Each role is written while the screen is open, so every wait checks that buttons and
        // input follow the role live.
        waitUntil("moderator buttons") { view<View>(R.id.controller_messaging_members_button).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.controller_messaging_configure_channel_button).visibility)

        write("channels/roles/c1/${uid()}", "spectator")
        // A spectator loses the message input, the members button and the camera button.
        waitUntil("spectator") { view<View>(R.id.controller_messaging_message_input).visibility == View.GONE }
        assertEquals(View.GONE, view<View>(R.id.controller_messaging_members_button).visibility)
        assertEquals(View.GONE, view<View>(R.id.controller_messaging_take_picture).visibility)

        write("channels/roles/c1/${uid()}", "member")
        waitUntil("member") { view<View>(R.id.controller_messaging_message_input).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.controller_messaging_configure_channel_button).visibility)
    }

    @Test
    fun scrollingToTheTopLoadsThePreviousPage() {
        launch()
        // Builds 25 messages one minute apart, the newest a minute old: index 0 is 25 minutes old
        // and reads Message 1.
        channel("member", "bob", *Array(25) { "Message ${it + 1}" to now - (25 - it) * 60_000L })
        open(MessagingContext.Channel("c1"))
        // A busy machine may render several messages between two layouts, and the list then stops short of the bottom.
        waitUntil("messages") {
            view<RecyclerView>(R.id.controller_messaging_messages).scrollToPosition(messages().size - 1)
            texts().contains("Message 25")
        }
        // The live watch holds the last 20; the rest come from the previous page.
        waitUntil("previous page") {
            // Scrolling back to position 0 on each poll keeps asking for older messages until the
            // first one is shown.
            view<RecyclerView>(R.id.controller_messaging_messages).scrollToPosition(0)
            texts().contains("Message 1")
        }
        // All 25 must appear once each and in order, so the older page and the live part join
        // without gaps or duplicates.
        assertEquals((1..25).map { "Message $it" }, messages().filterIsInstance<Message.UserMessage>()
                .map { (it.content as MessageContent.TextContent).text })
        // The start of the conversation is reached: the short page brings its header.
        assertTrue(messages().first() is Message.Header)
    }

    @Test
    fun aSentTextShowsAsSendingThenLandsInTheChannel() {
        launch()
        channel("member", "bob", "Salut" to now - 60_000)
        open(MessagingContext.Channel("c1"))
        waitUntil("messages") { texts().contains("Salut") }
        // Send stays disabled for empty and whitespace-only input and turns on once there is real
        // text.
        assertFalse(sendEnabled())
        type("   ")
        assertFalse(sendEnabled())
        type("Bonjour tout le monde")
        assertTrue(sendEnabled())

        view<View>(R.id.component_drasalin_message_input_button_send).performClick()
        val sending = activity.getString(R.string.own_message_status_ongoing)
        val sent = activity.getString(R.string.own_message_status_sent)
        // sawBefore steps until the sent status shows and reports whether the sending status
        // appeared at some earlier step.
        assertTrue(sawBefore({ texts().contains(sent) }) { texts().contains(sending) })
        // The input is cleared as soon as the message goes out.
        assertEquals("", view<EditText>(R.id.component_drasalin_message_input_text).text.toString())

        waitUntil("stored") { stored("channels/messages/c1").values.any { it["text"] == "Bonjour tout le monde" } }
        // single fails if the text was stored twice.
        val mine = stored("channels/messages/c1").values.single { it["text"] == "Bonjour tout le monde" }
        assertEquals(uid(), mine["authorId"])
        // The stats counter goes from the seeded 1 to 2 once the message is stored.
        assertEquals(2L, read("channels/stats/c1/messages"))
        // The channel's copy replaces the outgoing one.
        waitUntil("sent copy replaced") { !texts().contains(sent) }
        // Only one copy of the text is left, so the outgoing item did not stay next to the stored
        // one.
        assertEquals(1, texts().count { it == "Bonjour tout le monde" })
    }

    @Test
    fun anAtMentionCompletesTheAuthorAndQuotesHim() {
        launch()
        write("users/profiles/alice", mapOf("name" to "Alice", "color" to 3))
        channel("member", "bob", "Salut" to now - 60_000)
        write("channels/messages/c1/m300", mapOf("authorId" to "alice", "name" to "Alice", "color" to 3, "text" to "Coucou", "createdAt" to now))
        open(MessagingContext.Channel("c1"))
        waitUntil("messages") { texts().containsAll(listOf("Salut", "Coucou")) }
        // Recording starts before typing so the one task the send produces is captured.
        val tasks = recordTasks()

        type("Dis @b")
        // After @b only the author whose name matches is suggested, and the other seeded author is
        // left out.
        waitUntil("suggestion") { magicWords().map { (it as MagicWord.At).author.name } == listOf("Bob") }
        clickText("Bob")
        // Picking the suggestion completes the name after @ and adds a trailing space, ready for
        // more text.
        assertEquals("Dis @Bob ", view<EditText>(R.id.component_drasalin_message_input_text).text.toString())
        type("Dis @Bob tu viens ?")
        view<View>(R.id.component_drasalin_message_input_button_send).performClick()

        waitUntil("stored") { stored("channels/messages/c1").values.any { it["text"] == "Dis @Bob tu viens ?" } }
        // The single send task carries the mentioned author's id in quotedIds.
        assertEquals(listOf("bob"), tasks.single()["quotedIds"])
    }

    @Test
    fun jokeAndQuoteMagicWordsSendARandomOne() {
        launch()
        channel("member")
        open(MessagingContext.Channel("c1"))
        type("#bla")
        clickText(activity.getString(R.string.magic_word_joke_name))
        // The message stores only the joke's id, and the shown text is compared with the content
        // read from the jokes list under that id.
        waitUntil("joke stored") { stored("channels/messages/c1").values.any { it["jokeId"] != null } }
        val jokeId = stored("channels/messages/c1").values.single()["jokeId"]
        val joke = read("magicwords/jokes/list/$jokeId/content") as String
        waitUntil("joke shown") { texts().contains(joke) }

        type("#cit")
        clickText(activity.getString(R.string.magic_word_quote_name))
        waitUntil("quote stored") { stored("channels/messages/c1").values.any { it["quoteId"] != null } }
        // The filter picks the quote message, since the joke message is also stored by this point.
        val quoteId = stored("channels/messages/c1").values.single { it["quoteId"] != null }["quoteId"]
        val quote = read("magicwords/quotes/list/$quoteId") as Map<*, *>
        waitUntil("quote shown") { texts().containsAll(listOf(quote["content"], quote["author"])) }
    }

    @Test
    fun magicWordsFollowTheRoleAndOpenTheirScreens() {
        launch()
        channel("member")
        open(MessagingContext.Channel("c1"))
        val words = listOf(MagicWord.Feedback, MagicWord.Joke, MagicWord.Position, MagicWord.Quote, MagicWord.SpeedClick)
        // Each poll types # again so the suggestions are recomputed until the list for a member is
        // in place.
        waitUntil("member words") { type("#"); magicWords() == words }
        type("#c")
        // Typing #c narrows the five member words to Quote alone.
        assertEquals(listOf(MagicWord.Quote), magicWords())
        // SpeedClick has no action; Position sends nothing.
        type("#sp")
        clickText(activity.getString(R.string.magic_word_speedclick_name))
        type("#pos")
        clickText(activity.getString(R.string.magic_word_position_name))
        // After both picks nothing at all is stored under the channel's messages.
        assertNull(read("channels/messages/c1"))

        write("channels/roles/c1/${uid()}", "admin")
        // As an admin the user gets Configure and Invite ahead of the member words.
        waitUntil("admin words") { type("#"); magicWords() == listOf(MagicWord.Configure, MagicWord.Invite) + words }
        type("#conf")
        clickText(activity.getString(R.string.magic_word_configure_name))
        waitUntil("settings") { top is ChannelSettingsController }
        // Popping returns to the same conversation, which must have its view back before the next
        // word is typed.
        router.popCurrentController()
        waitUntil("back") { top is MessagingController && top.view != null }
        type("#inv")
        clickText(activity.getString(R.string.magic_word_invite_name))
        waitUntil("invite") { top is InviteMembersController }
        router.popCurrentController()
        waitUntil("back") { top is MessagingController && top.view != null }

        type("#avis")
        clickText(activity.getString(R.string.magic_word_feedback_name))
        // Feedback opens a MessagingController for a fixed channel id, and afterwards the
        // backstack holds two controllers.
        waitUntil("feedback channel") {
            top is MessagingController && top.args.getSerializable(MessagingController.KEY_CONTEXT) ==
                    MessagingContext.Channel("-Ki6i0tDmp5eQj_H78aw")
        }
        assertEquals(2, router.backstackSize)
    }

    @Test
    fun aPictureWithACaptionIsUploadedThenSent() {
        launch()
        channel("member")
        open(MessagingContext.Channel("c1"))
        val photo = File(activity.cacheDir, "vacances.jpg")
        // A 640 by 480 JPEG written with ImageIO is the picked photo, and its byte size is later
        // compared with the uploaded copy.
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo)

        click(R.id.component_drasalin_message_input_button_attachment)
        click(R.id.component_take_picture_from_library)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Attaching from the library starts a chooser intent, whose request code is reused for the
        // reply below.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // The gallery's answer comes back through the controller's activity-result path.
        top.onActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil("preview") { view<View>(R.id.component_take_picture_preview_layout).visibility == View.VISIBLE && sendEnabled() }

        type("À la plage")
        view<View>(R.id.component_drasalin_message_input_button_send).performClick()
        val progress = R.id.item_message_own_progress
        // The progress view of the user's own message must be visible at some step before anything
        // is stored, so the upload is shown while the message is not yet written.
        assertTrue(sawBefore({ FirebaseDatabase.readNow("channels/messages/c1") != null }) {
            top.view!!.findViewById<View>(progress)?.visibility == View.VISIBLE
        })
        val (msgId, msg) = stored("channels/messages/c1").entries.single()
        assertEquals("À la plage", msg["text"])
        // The uploaded file sits in the storage folder under the message id and keeps its original
        // name. The message's media uri points to that file, and its metadata gives the type
        // image/jpeg.
        val stored = File(FirebaseStorage.getStorageFolder(), "channels/messages/c1/$msgId/vacances.jpg")
        assertEquals(photo.length(), stored.length())
        val media = msg["media"] as Map<*, *>
        assertEquals(Uri.fromFile(stored).toString(), media["uri"])
        assertEquals("image/jpeg", (media["md"] as Map<*, *>)["type"])
        waitUntil("caption shown") { texts().contains("À la plage") }
    }

    @Test
    fun theBotGivesTheTutorialOnceAndWelcomesTheCreator() {
        launch()
        // With the computation scheduler replaced, Rx timers fire only when advanceTimeBy moves
        // the clock, so the bot's timed messages appear at moments the test chooses.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            // The signed-in user is the channel's creator here, and the welcome messages and
            // configure and invite buttons are expected from the start.
            channel("admin", creator = uid()!!)
            open(MessagingContext.Channel("c1"))
            val tutorial = listOf(R.string.drasalin_bot_message_first_launch_1, R.string.drasalin_bot_message_first_launch_5)
                    .map { activity.getString(it) }
            val welcome = listOf(R.string.drasalin_bot_message_chatroom_created_1, R.string.drasalin_bot_message_chatroom_created_2,
                    R.string.button_channel_configure, R.string.button_channel_invite).map { activity.getString(it) }
            waitUntil("welcome") { texts().containsAll(welcome) }
            // Before the clock moves, the welcome is shown but no tutorial message is.
            assertFalse(texts().contains(tutorial[0]))
            // Advancing 592 ms makes the first tutorial message appear.
            clock.advanceTimeBy(592, TimeUnit.MILLISECONDS)
            waitUntil("tutorial starts") { texts().contains(tutorial[0]) }
            // Four more steps of 7110 ms bring the last tutorial message checked.
            clock.advanceTimeBy(4 * 7110L, TimeUnit.MILLISECONDS)
            waitUntil("tutorial ends") { texts().contains(tutorial[1]) }
            val prefs = activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE)
            // Reaching the end stores the tutorial as seen in shared preferences, which is checked
            // below by reopening the channel.
            assertTrue(prefs.getBoolean(Constants.Prefs.TUTORIAL_SEEN, false))

            // The welcome message holding the configure button is scrolled into view so its button
            // can be found and clicked.
            showBotMessage("castrbot_create_msg_id_3")
            clickText(welcome[2], R.id.controller_messaging_messages)
            waitUntil("settings") { top is ChannelSettingsController }
            router.popCurrentController()
            // Back in the channel: no second tutorial.
            waitUntil("back") { top is MessagingController && top.view != null && texts().contains("Les amis") }
            // Ten seconds is well past the 592 ms delay, so the tutorial would have started again
            // by now if it were going to.
            clock.advanceTimeBy(10_000, TimeUnit.MILLISECONDS)
            idle()
            assertFalse(texts().contains(tutorial[0]))
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun aChatroomExplainsAroundMeUntilUnderstood() {
        launch()
        val prefs = activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE)
        // Marking the tutorial seen with commit, which writes at once, keeps it out of the
        // chatroom before the screen opens.
        prefs.edit().putBoolean(Constants.Prefs.TUTORIAL_SEEN, true).commit()
        open(MessagingContext.Chatroom("room1"))
        val desc = listOf(R.string.drasalin_bot_message_around_me_desc_1, R.string.drasalin_bot_message_around_me_desc_2)
                .map { activity.getString(it) }
        waitUntil("description") { texts().containsAll(desc) }
        // A chatroom's toolbar shows only the around-me label.
        assertEquals(listOf(activity.getString(R.string.discovery_button_around_me)), texts(activity.toolbar))
        val understood = item(activity.getString(R.string.drasalin_bot_button_understood), R.id.controller_messaging_messages)
        understood.performClick()
        // The acknowledgement is saved at once, and the button is disabled so it cannot be pressed
        // again.
        assertTrue(prefs.getBoolean(Constants.Prefs.AROUND_ME_DESCRIPTION_ACK, false))
        assertFalse(understood.isEnabled)

        // Once understood, the empty chatroom shows only its header row.
        router.popCurrentController()
        // Reopening the same chatroom after the acknowledgement shows the header without the
        // description messages.
        open(MessagingContext.Chatroom("room1"))
        waitUntil("header row") { texts().containsAll(listOf(activity.getString(R.string.item_message_header_around_me_description),
                activity.getString(R.string.item_message_header_say_hello))) }
        assertFalse(texts().contains(desc[0]))
    }

    @Test
    fun aPrivateChatOpensFromAMessageAndReachesBothUsers() {
        launch()
        val me = uid()!!
        // The tutorial's first message would come 592 ms after each screen opens and hide say-hello.
        activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE).edit().putBoolean(Constants.Prefs.TUTORIAL_SEEN, true).commit()
        channel("member", "bob", "Salut" to now - 60_000)
        open(MessagingContext.Channel("c1"))
        waitUntil("message") { texts().contains("Salut") }
        var card = find("Salut")
        // This climbs from the text to the message card, because the tap has to reach the card to
        // open the message dialog.
        while (card != null && card.id != R.id.item_message_user_card) card = card.parent as? View
        tap(card!!)
        waitUntil("dialog") { top.view?.findViewById<View>(R.id.controller_dialog_message_button_chat)?.visibility == View.VISIBLE }
        click(R.id.controller_dialog_message_button_chat)

        // Chat ids join the two user ids in sorted order with a dash, so both sides derive the
        // same id: ids a and b give a-b.
        val chatId = listOf(me, "bob").sorted().joinToString("-")
        waitUntil("chat") { top is MessagingController && top.args.getSerializable(MessagingController.KEY_CONTEXT) ==
                MessagingContext.Chat(chatId, "bob") && top.view != null }
        val sayHello = activity.getString(R.string.item_message_header_say_hello)
        waitUntil("header and toolbar") { texts(view(R.id.controller_messaging_messages)).containsAll(listOf("Bob",
                activity.getString(R.string.item_message_header_chat_start), sayHello)) && texts(activity.toolbar).contains("Bob") }
        type("Coucou Bob")
        view<View>(R.id.component_drasalin_message_input_button_send).performClick()

        waitUntil("stored") { stored("chats/messages/$chatId").values.any { it["text"] == "Coucou Bob" } }
        // Once the first message is shown, the say-hello prompt in the header goes away.
        waitUntil("shown, say-hello hidden") { texts().contains("Coucou Bob") && !texts().contains(sayHello) }
        // Each user's feedChats entry for the chat names the other user.
        assertEquals("bob", read("users/feedChats/$me/$chatId/chat"))
        assertEquals(me, read("users/feedChats/bob/$chatId/chat"))
    }
}
