/*
 * Exercises the favourite, share and invite buttons of the messaging screen and the member's
 * online state. Each test launches, calls openChannel and waits for a button to become enabled
 * before clicking it. Assertions check both the view state and the database paths the action
 * writes.
 */
package com.drasalin.castrapp.actions

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.home.HomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChannelActionsTest : AppTestCase() {

    /**
     * Identifies the star by the drawable resource its ImageView was created from, since the image
     * itself cannot be compared.
     */
    private fun star() = shadowOf(view<ImageView>(R.id.controller_messaging_favorite_button).drawable).createdFromResId

    @Test
    fun theStarFavouritesTheChannelAndRemovesItAgain() {
        launch()
        openChannel()
        waitUntil("star ready") { view<View>(R.id.controller_messaging_favorite_button).isEnabled }
        assertEquals(R.drawable.svg_favorite_empty, star())

        click(R.id.controller_messaging_favorite_button)
        // The condition covers both the feed entry and the filled star, so the test moves on only
        // after both have changed.
        waitUntil("favourite") { read("users/feedFavorites/${uid()}/c1/channel/update") == "favorited" && star() == R.drawable.svg_favorite_full }
        assertEquals(true, read("users/channels/${uid()}/c1/favorite"))

        click(R.id.controller_messaging_favorite_button)
        // Un-favouriting deletes the whole feed entry but keeps the channel's favorite flag, set
        // to false.
        waitUntil("not favourite") { read("users/feedFavorites/${uid()}/c1") == null && star() == R.drawable.svg_favorite_empty }
        assertEquals(false, read("users/channels/${uid()}/c1/favorite"))
    }

    @Test
    fun sharingAPublicChannelSendsItsLinkAndAPrivateOneHasNoShare() {
        launch()
        openChannel()
        waitUntil("share ready") { view<View>(R.id.controller_messaging_share_button).isEnabled }
        click(R.id.controller_messaging_share_button)
        // Consumes the started share intent, so it is checked exactly once.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals("Rejoins-moi dans la chatroom Salon sur Drasalin : https://links.example/?link=https://app-site.example/chatroom/c1" +
            "&apn=com.drasalin.castrapp&amv=14&utm_source=android_app&utm_medium=share&utm_campaign=drasalin_share_invite",
            sent.getStringExtra(Intent.EXTRA_TEXT))

        activity.onBackPressed()
        waitUntil("home") { top is HomeController }
        // For the private variant the share button is GONE, not merely disabled.
        openChannel(public = false)
        waitUntil("no share for a private channel") { view<View>(R.id.controller_messaging_share_button).visibility == View.GONE }
    }

    @Test
    fun invitingRegistersTheInvitationIdsTheInviteScreenReturns() {
        launch()
        openChannel()
        waitUntil("invite ready") { view<View>(R.id.controller_messaging_invite_button).isEnabled }
        click(R.id.controller_messaging_invite_button)
        // Peek waits without consuming, then the next call takes the started-for-result intent for
        // the checks below.
        waitUntil("invite screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", started.intent.action)

        val result = Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", arrayOf("inv1", "inv2"))
        // Feeds two invitation ids back as the activity result, the way the invite screen would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        waitUntil("invitations registered") { (read("backend/invitations") as? Map<*, *>)?.size == 2 }
        // Each returned id is registered against channel c1.
        assertEquals(mapOf("inv1" to "c1", "inv2" to "c1"), (read("backend/invitations") as Map<*, *>)
            .mapValues { (it.value as Map<*, *>)["channelId"] })
        assertEquals(uid(), (read("backend/invitations/inv1") as Map<*, *>)["userId"])
    }

    @Test
    fun openingAChannelMarksTheMemberOnlineAndLeavingStoresTheLastMessage() {
        launch()
        openChannel(tutorialSeen = false)
        // Opening the channel alone marks the member online and records a numeric lastSeen.
        waitUntil("online") { read("channels/members/c1/${uid()}/online") == true }
        assertTrue(read("channels/members/c1/${uid()}/lastSeen") is Long)
        // The bot's tutorial is the last row; the stored id must still be the last real message.
        waitUntil("bot tutorial") { texts().any { it.startsWith("Salut ! Moi c'est Drasalin") } }

        activity.onBackPressed()
        // Leaving flips online to false rather than removing the member, and the stored last
        // message is m1, not the bot's row.
        waitUntil("offline") { read("channels/members/c1/${uid()}/online") == false }
        assertEquals("m1", read("users/channels/${uid()}/c1/lastMsgId"))
    }
}
