/*
 * Tests the channel details screen reached from a channel's info button: its texts, the private
 * chat opened from an admin, and the notification checkbox that registers a topic. The file also
 * holds helpers shared by the channel tests. createChannel goes through FirebaseChannelApi,
 * openChannel pushes the channel screen, clickText taps the clickable row that holds a text,
 * profile seeds a profile, and feedOfShows restarts the app as an email user to check the feed.
 */
package com.drasalin.castrapp.channel

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.ui.containers.channel.details.ChannelDetailsController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Creates a channel as the create screen does (channelCreate task) and waits for the worker. */
internal fun AppTestCase.createChannel(name: String): String {
    var cid: String? = null
    // Only a Result.Success whose data is a String yields the channel id; any other result leaves
    // cid null, and the wait then fails with the channel name in its label.
    FirebaseChannelApi.createChannel(name, uid()!!).subscribe { cid = (it as? Result.Success<*>)?.data as? String }
    waitUntil("channel $name created") { cid != null }
    return cid!!
}

/** Opens the channel as a discovery card tap does. */
internal fun AppTestCase.openChannel(cid: String) {
    val args = Bundle()
    args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel(cid))
    router.pushController(RouterTransaction.with(MessagingController(args)))
    waitUntil("channel screen") { top is MessagingController && top.view != null }
}

/** Clicks the clickable row holding the visible text. */
internal fun AppTestCase.clickText(text: String) {
    // The search is depth-first: invisible views and everything under them are skipped, and the
    // first TextView whose text matches exactly wins.
    fun find(v: View): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }
    var v: View? = find(activity.window.decorView) ?: throw AssertionError("no view with text $text")
    // The matching TextView need not be clickable itself, so the walk climbs through its parents
    // to the first clickable one; if none is clickable, v ends null and the !! below throws.
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
    idle()
}

/**
 * Writes a minimal profile, a name and a colour index, so that lists and details can show the
 * member's name.
 */
internal fun AppTestCase.profile(id: String, name: String) = write("users/profiles/$id", mapOf("name" to name, "color" to 2))

/** Closes the app, signs in as the (registeredUser) email user, restarts it and waits for the feed's All tab to show text. */
internal fun AppTestCase.feedOfShows(email: String, text: String) {
    // The activity is closed first so the next launch starts with the email user signed in. The
    // password is fixed at "secret1", the one the users made with registeredUser in these tests
    // have.
    closeActivity()
    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
    launch()
    waitUntil("home") { top is HomeController && top.view != null }
    // The Home toolbar's end icon leads to the feed, and the All tab is waited for because it only
    // exists once the feed is built.
    click(R.id.component_toolbar_home_icon_end, activity.window.decorView)
    waitUntil("feed") { activity.findViewById<View>(R.id.controller_feed_tab_all) != null }
    click(R.id.controller_feed_tab_all, activity.window.decorView)
    waitUntil("feed shows: $text") { texts().contains(text) }
}

class ChannelDetailsTest : AppTestCase() {

    @Test
    fun infoButtonShowsDetailsAndOpensAPrivateChatWithAnAdmin() {
        launch()
        val me = uid()!!
        // The current user creates the channel. With Bob as admin and Cléo as moderator, the
        // expected "3" fits the creator plus those two, and the stats written below (12 messages,
        // 5 loves) are what the screen must show.
        val cid = createChannel("Les amis")
        write("channels/all/$cid/description", "On parle de tout")
        profile("bob", "Bob"); profile("cleo", "Cléo")
        write("channels/roles/$cid/bob", "admin")
        write("channels/roles/$cid/cleo", "moderator")
        write("channels/members/$cid/bob/online", false)
        write("channels/members/$cid/cleo/online", false)
        write("channels/stats/$cid/messages", 12)
        write("channels/stats/$cid/love", 5)
        val myName = (read("users/profiles/$me") as Map<*, *>)["name"] as String
        openChannel(cid)

        click(R.id.controller_messaging_info_button)
        waitUntil("details") {
            top is ChannelDetailsController && texts().containsAll(listOf("Les amis", "On parle de tout", "12", "5", "3", myName, "Bob", "Cléo"))
        }

        // Tapping an admin in the details opens a private chat, a Chat context naming bob, on top
        // of the details.
        clickText("Bob")
        waitUntil("private chat with Bob") { top is MessagingController && (top.args.getSerializable(MessagingController.KEY_CONTEXT) as? MessagingContext.Chat)?.with == "bob" }
    }

    @Test
    fun notifyCheckboxRegistersAndUnregistersTheTopic() {
        launch()
        val me = uid()!!
        val cid = createChannel("Les amis")
        openChannel(cid)
        click(R.id.controller_messaging_info_button)
        waitUntil("details") { top is ChannelDetailsController && texts().contains("Les amis") }
        val box = view<CheckBox>(R.id.controller_channel_details_notif_new_msg)
        // For a new channel the box starts unchecked, since no topic is registered for it yet.
        assertFalse(box.isChecked)

        // Checking writes the key "channelMessages_" plus the channel id under the user's settings
        // and subscribes to the same topic; unchecking deletes the key, so read gives null, and
        // unsubscribes.
        box.performClick()
        waitUntil("topic registered") { read("users/settings/registeredTopics/$me/channelMessages_$cid") == true }
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("channelMessages_$cid"))

        box.performClick()
        waitUntil("topic removed") { read("users/settings/registeredTopics/$me/channelMessages_$cid") == null }
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("channelMessages_$cid"))
    }
}
