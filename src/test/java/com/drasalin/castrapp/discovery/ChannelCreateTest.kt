/*
 * Drives the Discovery add-channel flow through the UI. One helper signs a user in and links an
 * email credential before launch, and another opens the create screen from Discovery. Each test
 * then types, clicks and checks both the views and the database nodes. A valid name enables the
 * create button and lists similar existing channels. Each test seeds with write before launch and
 * checks with read afterwards.
 */
package com.drasalin.castrapp.discovery

import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderController
import com.drasalin.castrapp.ui.containers.channel.create.ChannelBlockController
import com.drasalin.castrapp.ui.containers.channel.create.ChannelCreateController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The "+" card of Discovery: ChannelCreateController for a registered user, ChannelBlockController for a guest. */
class ChannelCreateTest : AppTestCase() {

    /** A registered (email) user signed in before launch, as the Sign-in screen leaves it. */
    private fun launchRegistered(): String {
        // Anonymous sign-in comes first because linkWithCredential needs a current user. idle()
        // after each call lets the sign-in settle before currentUser is dereferenced with !!.
        val auth = FirebaseAuth.getInstance()
        auth.signInAnonymously(); idle()
        auth.currentUser!!.linkWithCredential(EmailAuthProvider.getCredential("zoe@example.fr", "secret1")); idle()
        launch()
        // The uid is asserted non-null here. The create test later compares it with the stored
        // creator and role.
        return uid()!!
    }

    private fun openCreate() {
        // The add button is looked up and clicked through the decor view, since no controller is
        // on top yet.
        waitUntil("discovery") { activity.findViewById<View>(R.id.controller_discovery_btn_add_channel) != null }
        click(R.id.controller_discovery_btn_add_channel, activity.window.decorView)
        // Waiting for a non-null view ensures the create screen's fields exist before input(),
        // error() and createButton() look them up.
        waitUntil("create screen") { top is ChannelCreateController && top.view != null }
    }

    private fun input() = view<EditText>(R.id.controller_channel_create_input_field)
    /**
     * Null while the layout shows no error. The tests compare it either to a resource string or to
     * null.
     */
    private fun error() = view<TextInputLayout>(R.id.controller_channel_create_input_layout).error?.toString()
    private fun createButton() = view<View>(R.id.controller_channel_create_button)

    @Test
    fun createChannelOpensItsConversation() {
        // An existing public channel whose name contains the typed text, so the similar list has
        // an entry to show.
        write("channels/all/old", mapOf("name" to "Les chats", "color" to 1, "public" to true, "creator" to "x", "created" to 1L))
        val uid = launchRegistered()
        openCreate()

        input().setText("Chats")
        // Both conditions are awaited together because the button enabling and the similar list
        // filling are separate updates.
        waitUntil("similar channel listed") {
            val list = view<RecyclerView>(R.id.controller_channel_create_similar_list)
            createButton().isEnabled && texts(list).contains("Les chats")
        }

        click(R.id.controller_channel_create_button)
        waitUntil("new channel opened") { top is MessagingController }
        // The new channel id comes from the opened conversation's arguments. The cast fails if the
        // context is not a channel.
        val cid = (top.args.getSerializable(MessagingController.KEY_CONTEXT) as MessagingContext.Channel).channelId
        assertEquals("Chats", read("channels/all/$cid/name"))
        assertEquals(uid, read("channels/all/$cid/creator"))
        // The creator is given the admin role, and no channelCreate task remains queued.
        assertEquals("admin", read("channels/roles/$cid/$uid"))
        assertEquals(null, read("queues/tasks/channelCreate"))
        // The create screen is not left under the conversation, so going back skips it.
        assertFalse(router.backstack.any { it.controller() is ChannelCreateController })
    }

    @Test
    fun emptyOrTooLongNameIsRefused() {
        launchRegistered()
        openCreate()

        // 41 characters is one over the limit. The next step shows that exactly 40 is accepted.
        input().setText("a".repeat(41))
        waitUntil("too long") { error() == activity.getString(R.string.error_channel_name_too_long) }
        assertFalse(createButton().isEnabled)

        input().setText("a".repeat(40))
        waitUntil("valid at 40") { createButton().isEnabled && error() == null }

        // Only spaces gets the empty-name error rather than being accepted, and the button is
        // disabled again.
        input().setText("   ")
        waitUntil("empty") { error() == activity.getString(R.string.error_channel_name_empty) }
        assertFalse(createButton().isEnabled)
    }

    @Test
    fun offlineCreateShowsTheErrorAndASimilarChannelCanBeOpened() {
        write("channels/all/old", mapOf("name" to "Les chats", "color" to 1, "public" to true, "creator" to "x", "created" to 1L))
        launchRegistered()
        openCreate()
        input().setText("chats")
        waitUntil("similar channel listed") { createButton().isEnabled && texts(view(R.id.controller_channel_create_similar_list)).contains("Les chats") }

        // Going offline after the similar list has loaded makes the create call fail while the
        // list stays on screen.
        FirebaseDatabase.getInstance().goOffline(); idle()
        click(R.id.controller_channel_create_button)
        // The failure is shown as a toast. The button is re-enabled so the user can retry, and
        // nothing is queued.
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_generic_no_connectivity) }
        assertTrue(createButton().isEnabled)
        assertEquals(null, read("queues/tasks/channelCreate"))
        // Back online before clicking the similar channel, so opening it runs with the connection
        // restored.
        FirebaseDatabase.getInstance().goOnline(); idle()

        val list = view<RecyclerView>(R.id.controller_channel_create_similar_list)
        // Child 0 is the seeded "old" channel, the only similar match.
        list.getChildAt(0).findViewById<View>(R.id.item_search_result_card).performClick()
        waitUntil("similar channel opened") { top is MessagingController }
        assertEquals(MessagingContext.Channel("old"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }

    @Test
    fun guestGetsTheBlockScreenLeadingToRegistration() {
        // Launched without the email link that launchRegistered adds, so the add button leads to
        // the block screen.
        launch()
        waitUntil("discovery") { activity.findViewById<View>(R.id.controller_discovery_btn_add_channel) != null }
        click(R.id.controller_discovery_btn_add_channel, activity.window.decorView)
        waitUntil("block screen") { top is ChannelBlockController && top.view != null }

        click(R.id.controller_channel_create_account_button)
        waitUntil("registration") { top is AuthRegisterProviderController }
        // The block screen is dropped from the backstack once registration opens, so back does not
        // return to it.
        assertTrue(router.backstack.none { it.controller() is ChannelBlockController })
    }
}
