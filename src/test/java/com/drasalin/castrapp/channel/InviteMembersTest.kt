/*
 * Checks the invite screen reached from channel settings. Inviting a chat partner writes an
 * invitation into that user's feed and greys the row, and a name search lists matching users,
 * marking existing members as already in. openInvite registers a second user, gives the signed-in
 * user a chat with them, creates a channel and opens Invite. It returns the channel id and the
 * partner's id. Rows are looked up among the list's attached children by the start of their
 * username text.
 */
package com.drasalin.castrapp.channel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersController
import org.junit.Assert.assertEquals
import com.drasalin.castrapp.auth.registeredUser
import org.junit.Test

class InviteMembersTest : AppTestCase() {

    private fun row(name: String): View? {
        val list = view<RecyclerView>(R.id.controller_invite_members_list)
        // Only children that are laid out are searched, so a row scrolled out of view counts as
        // absent. Matching by prefix is what lets a row be found again after its text changes to
        // the already-member string.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { view<TextView>(R.id.item_invite_member_username, it).text.startsWith(name) }
    }

    private fun rowText(name: String) = row(name)?.let { view<TextView>(R.id.item_invite_member_username, it).text.toString() }

    private fun invite(name: String) {
        // Rows are fetched with !!, so inviting a name that is not on screen fails with a null
        // error rather than a timeout.
        row(name)!!.findViewById<View>(R.id.item_invite_member_button).performClick()
        idle()
    }

    /** As the channel's admin: settings, then Invite. */
    private fun openInvite(): Pair<String, String> {
        val dan = registeredUser("dan@mail.example", "secret1")
        launch()
        profile(dan, "Dan")
        // This chat entry makes the partner known before any search, which is how the first test
        // finds their row with an empty search.
        write("users/chats/${uid()}/chat1", mapOf("with" to dan, "lastMsgId" to "m1"))
        val cid = createChannel("Les amis")
        openSettings(cid, "Les amis")
        click(R.id.channel_settings_button_invite)
        waitUntil("invite screen") { top is InviteMembersController }
        return Pair(cid, dan)
    }

    @Test
    fun invitingAChatPartnerQueuesTheInviteAndGreysTheRow() {
        val (cid, dan) = openInvite()
        waitUntil("Dan, a chat partner, offered") { rowText("Dan") == "Dan" }

        invite("Dan")
        val already = activity.getString(R.string.channel_invite_member_already_member, "Dan")
        // Both the row text and the feed entry under the partner's id are polled for, since the
        // screen and the stored invitation update separately.
        waitUntil("invited") { rowText("Dan") == already && read("users/feed/$dan/$cid/channel/invite") != null }
        // The invitation records the signed-in user's id as its sender.
        assertEquals(uid(), (read("users/feed/$dan/$cid/channel/invite") as Map<*, *>)["from"])
        assertEquals(false, row("Dan")!!.findViewById<View>(R.id.item_invite_member_button).isEnabled)
        val me = (read("users/profiles/${uid()}") as Map<*, *>)["name"] as String
        // The expected feed line is built from the signed-in user's stored profile name, not from
        // a fixed string.
        val invitation = activity.getString(R.string.feed_channel_user_invite, me)
        feedOfShows("dan@mail.example", invitation)
        // Dismissed, the invitation leaves the channel's card.
        click(R.id.item_feed_channel_invite_dismiss, activity.window.decorView)
        val feed = activity.findViewById<View>(R.id.controller_feed_tab_list)
        waitUntil("channel card kept") { !texts(feed).contains(invitation) && texts(feed).contains("Les amis") }
    }

    @Test
    fun searchFindsUsersByNameAndShowsMembersAsAlreadyIn() {
        val (cid, _) = openInvite()
        profile("eve", "Evelyne")
        profile("evan", "Evan")
        // A members entry for evan makes that user a member, so the search shows that row as
        // already in while eve stays invitable.
        write("channels/members/$cid/evan/online", false)

        view<EditText>(R.id.component_drasalin_search_bar_input).setText("Ev")
        val already = activity.getString(R.string.channel_invite_member_already_member, "Evan")
        waitUntil("results") { rowText("Evelyne") == "Evelyne" && rowText("Evan") == already }

        invite("Evelyne")
        waitUntil("Evelyne invited") { read("users/feed/eve/$cid/channel/invite") != null }
    }
}
