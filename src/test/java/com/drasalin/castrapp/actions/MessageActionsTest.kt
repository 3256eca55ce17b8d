/*
 * Drives the message actions of a channel screen through Robolectric: a held press on a message
 * adds loves, a tap opens the message dialog, and that dialog blocks, unblocks and removes
 * messages and changes its buttons with the viewer's role. Every test first calls openChannel,
 * which seeds channel c1 with Bob's message m1 and waits until the list shows it. bobsRow finds
 * that message's row, touch sends raw touch events to its card, and openDialog taps it. Results
 * are checked both in the database through read and on screen through texts and view lookups.
 */
package com.drasalin.castrapp.actions

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.message.FirebaseMessageApi
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsController
import com.drasalin.castrapp.ui.containers.dialog.message.MessageDialogController
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.messaging.messages.ChannelMessagesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Seeds channel c1 (creator "bob", who wrote m1 "Salut") and opens it as a discovery card does. */
internal fun AppTestCase.openChannel(myRole: String? = null, public: Boolean = true, tutorialSeen: Boolean = true) {
    // commit() writes the flag before the home wait, so the value chosen by tutorialSeen is
    // already stored when the channel screen opens.
    activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE).edit()
        .putBoolean(Constants.Prefs.TUTORIAL_SEEN, tutorialSeen).commit()
    waitUntil("home") { top is HomeController && top.view != null }
    write("users/profiles/bob", mapOf("name" to "Bob", "color" to 2))
    write("channels/all/c1", mapOf("name" to "Salon", "color" to 1, "public" to public, "creator" to "bob", "created" to 1L))
    write("channels/roles/c1/bob", "admin")
    // Only when myRole is given does the current user get a role in c1; the tests pass "admin" or
    // "member" to change which dialog buttons appear.
    if (myRole != null) write("channels/roles/c1/${uid()}", myRole)
    write("channels/stats/c1", mapOf("members" to 1, "messages" to 1, "love" to 0))
    val args = Bundle()
    args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel("c1"))
    router.pushController(RouterTransaction.with(MessagingController(args)))
    // Bob writes once the screen listens: the app subscribes to its message relay on another thread
    // after attaching the database listener, so a message already there can pass unheard.
    waitUntil("listening") { FirebaseMessageApi.mChannelMessagesRelay.hasObservers() }
    // m1 matches the stats seeded above (one message, love 0), which the love test expects to rise
    // to 2.
    write("channels/messages/c1/m1", mapOf("authorId" to "bob", "name" to "Bob", "color" to 2, "text" to "Salut",
        "createdAt" to System.currentTimeMillis()))
    waitUntil("the channel's message") { top is MessagingController && texts().contains("Salut") }
}

/** The list row of Bob's message. */
private fun AppTestCase.bobsRow(): View {
    val list = view<RecyclerView>(R.id.controller_messaging_messages)
    // Only the list's attached children are scanned, and the first one holding a user card is
    // taken. That row is Bob's because m1 is the only user message seeded; first() throws if no
    // such row is on screen.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<View>(R.id.item_message_user_card) != null }
}

private fun AppTestCase.touch(action: Int) {
    val t = SystemClock.uptimeMillis()
    // Each call sends one event at point (1, 1) inside the card with a fresh timestamp, and idle()
    // lets the main thread run whatever the event posts.
    bobsRow().findViewById<View>(R.id.item_message_user_card).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0))
    idle()
}

/** A tap on Bob's message opens its dialog. */
private fun AppTestCase.openDialog() {
    // A down followed at once by an up reads as a tap, unlike the held press in the love test.
    touch(MotionEvent.ACTION_DOWN)
    touch(MotionEvent.ACTION_UP)
    waitUntil("message dialog") { top is MessageDialogController && texts().contains("Fermer") }
}

class MessageActionsTest : AppTestCase() {

    @Test
    fun holdingAMessageLovesItAndTheBackendCountIsShown() {
        launch()
        openChannel()
        // A list redrawn during the press would hand the release to a new row: wait for the whole first load.
        val loader = view<View>(R.id.controller_messaging_loader)
        // Each poll advances the main looper clock by 100 ms, so work the screen posts with a
        // delay, such as hiding the loader, gets to run.
        waitUntil("loaded") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); loader.visibility == View.GONE }
        touch(MotionEvent.ACTION_DOWN)
        // The finger stays down while the clock moves 600 ms; the test expects a hold that long to
        // raise the count from 0 to 2 before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val love = bobsRow().findViewById<TextView>(R.id.item_message_user_love_value)
        waitUntil("two loves while held") { love.visibility == View.VISIBLE && love.text == "2" }
        touch(MotionEvent.ACTION_UP)

        // The one hold brings the message, its author's stats and the channel stats to 2 each.
        waitUntil("love stored") { read("channels/messages/c1/m1/love") == 2L }
        assertEquals(2L, read("users/stats/bob/love"))
        assertEquals(2L, read("channels/stats/c1/love"))
        // The dialog shows the count of the message as the list holds it, which the stored count reaches later.
        val adapter = view<RecyclerView>(R.id.controller_messaging_messages).adapter as ChannelMessagesAdapter
        waitUntil("the list holds two loves") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // mValues is the list the adapter holds, polled with the clock advancing until m1 in
            // it carries love 2.
            adapter.mValues.any { it is Message.UserMessage && it.msgId == "m1" && it.md.love == 2L }
        }
        openDialog()
        assertEquals("2", view<TextView>(R.id.controller_messaging_message_stats_love).text.toString())
    }

    @Test
    fun anAdminRemovesAMessageAndBlocksThenUnblocksItsAuthor() {
        launch()
        openChannel("admin")
        openDialog()
        // Each block toggle is checked both in the database and on screen; the count of 2 covers
        // Bob's name in the list row and in the open dialog.
        click(R.id.controller_dialog_message_button_block)
        waitUntil("blocked") { read("users/blacklists/${uid()}/bob") == true && texts().count { it == "Bob (bloqué)" } == 2 }
        assertFalse(texts().contains("Salut"))
        // A second click on the same button unblocks: the blacklist entry is deleted, so read
        // gives null, and "Salut" shows again in both places.
        click(R.id.controller_dialog_message_button_block)
        waitUntil("unblocked") { read("users/blacklists/${uid()}/bob") == null && texts().count { it == "Salut" } == 2 }

        click(R.id.controller_dialog_message_button_remove)
        // Removal asks for confirmation, and the positive button of the latest alert dialog gives
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("removed") { read("channels/messages/c1/m1/deletedBy") == uid() }
        val name = read("users/profiles/${uid()}/name") as String
        waitUntil("removed in list and dialog") { texts().count { it.startsWith("Message supprimé par $name le ") } == 2 }
        click(R.id.controller_dialog_message_button_back)
        waitUntil("back in the channel") { top is MessagingController }
        // With the dialog closed only the list row remains, so a single match is enough.
        assertTrue(texts().any { it.startsWith("Message supprimé par $name") })
    }

    @Test
    fun dialogButtonsFollowTheRoleAndTheDetailsOpenTheMember() {
        launch()
        openChannel("member")
        openDialog()
        // With the role member, chat and block are offered while details and remove stay hidden.
        waitUntil("a member's buttons") { view<View>(R.id.controller_dialog_message_button_chat).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view<View>(R.id.controller_dialog_message_button_block).visibility)
        assertEquals(View.GONE, view<View>(R.id.controller_dialog_message_button_details).visibility)
        assertEquals(View.GONE, view<View>(R.id.controller_dialog_message_button_remove).visibility)

        // The role is changed while the dialog stays open; the dialog then shows remove for a
        // moderator, and details, which is clicked next.
        write("channels/roles/c1/${uid()}", "moderator")
        waitUntil("a moderator's buttons") { view<View>(R.id.controller_dialog_message_button_remove).visibility == View.VISIBLE }
        click(R.id.controller_dialog_message_button_details)
        waitUntil("member details") { top is MemberDetailsController && texts().contains("Bob") }
        assertEquals("bob", top.args.getString(MemberDetailsController.KEY_MEMBER_ID))
        // The backstack holds no dialog: the details screen sits directly above the channel.
        assertEquals(listOf(HomeController::class.java, MessagingController::class.java, MemberDetailsController::class.java),
            router.backstack.map { it.controller().javaClass })
    }
}
