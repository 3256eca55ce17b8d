/*
 * Tests the channel members screen and a member's details as seen by an admin or a moderator:
 * listing and paging, the role buttons, and warn and ban through the reason dialog. Members are
 * seeded with a profile and a members entry. openBob reaches the details of Bob, a registered
 * email user, so that the warn test can later sign in as him and read his feed. The checks read
 * the stored role, stats and feed entries and the visibility of each button.
 */
package com.drasalin.castrapp.channel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.channel.members.ChannelMembersController
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsController
import com.drasalin.castrapp.ui.containers.dialog.reason.ReasonDialogController
import org.junit.Assert.assertEquals
import com.drasalin.castrapp.auth.registeredUser
import org.junit.Test

class ChannelMembersTest : AppTestCase() {

    private fun member(cid: String, id: String, name: String) {
        // A member needs a profile for its name and a members entry; online false is the only
        // field written there.
        profile(id, name)
        write("channels/members/$cid/$id/online", false)
    }

    /**
     * True only for VISIBLE; both GONE and INVISIBLE count as not shown.
     */
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** As the channel's admin: settings, Members, then the row of Bob (a registered user, bob@mail.example). */
    private fun openBob(): Pair<String, String> {
        // Bob is made as an email user before launch so the warn test can sign in as him later;
        // his uid, not the text "bob", keys every write.
        val bob = registeredUser("bob@mail.example", "secret1")
        launch()
        val cid = createChannel("Les amis")
        member(cid, bob, "Bob")
        member(cid, "cleo", "Cléo")
        openSettings(cid, "Les amis")
        click(R.id.channel_settings_button_members)
        // The count 3 is the creator plus Bob and Cléo.
        waitUntil("members") { top is ChannelMembersController && texts().containsAll(listOf("3", "Bob", "Cléo")) }
        clickText("Bob")
        // Once add_mod is visible the admin's buttons are drawn, so callers can click them right
        // away.
        waitUntil("Bob's details") { top is MemberDetailsController && texts().contains("Bob") && visible(R.id.controller_member_details_add_mod) }
        return Pair(cid, bob)
    }

    @Test
    fun membersListOpensAMemberWithRoleStatsAndTheAdminButtons() {
        launch()
        val cid = createChannel("Les amis")
        member(cid, "bob", "Bob")
        member(cid, "cleo", "Cléo")
        // Per-member stats of 7 messages, 4 loves and 2 warns are what Bob's details must show.
        write("channels/statsmembers/$cid/bob", mapOf("messages" to 7, "love" to 4, "warns" to 2))
        openSettings(cid, "Les amis")
        click(R.id.channel_settings_button_members)
        val myName = (read("users/profiles/${uid()}") as Map<*, *>)["name"] as String
        waitUntil("members") { top is ChannelMembersController && texts().containsAll(listOf("3", "Bob", "Cléo", myName)) }

        clickText("Bob")
        waitUntil("Bob's details") {
            top is MemberDetailsController && texts().containsAll(listOf("Bob", "7", "4", "2")) && visible(R.id.controller_member_details_add_admin)
        }
        // Bob is a regular member seen by an admin: every other role, warn and ban are offered.
        for (id in listOf(R.id.controller_member_details_add_mod, R.id.controller_member_switch_spectator,
                R.id.controller_member_details_send_warning, R.id.controller_member_ban_member)) assertEquals(true, visible(id))
        // set_regular is hidden because Bob already holds the regular role.
        assertEquals(false, visible(R.id.controller_member_details_set_regular))
    }

    @Test
    fun moderatorReachesMembersFromTheChannelAndIsOfferedNoAdminButton() {
        launch()
        val cid = createChannel("Les amis")
        member(cid, "bob", "Bob")
        write("channels/roles/$cid/${uid()}", "moderator")
        openChannel(cid)
        // The role is written before the channel opens, and the test waits for the members button
        // to show for the moderator before clicking it.
        waitUntil("moderator's members button") { visible(R.id.controller_messaging_members_button) }
        click(R.id.controller_messaging_members_button)
        waitUntil("members") { top is ChannelMembersController && texts().contains("Bob") }
        clickText("Bob")
        waitUntil("Bob's details") { top is MemberDetailsController && visible(R.id.controller_member_details_add_mod) }
        // A moderator may make moderators and spectators but is not offered the admin button.
        assertEquals(false, visible(R.id.controller_member_details_add_admin))
        assertEquals(true, visible(R.id.controller_member_switch_spectator))
    }

    @Test
    fun membersLoadByPagesOfTen() {
        launch()
        val cid = createChannel("Les amis")
        // 10..20 seeds 11 members, which with the creator makes the 12 shown as the count, while
        // the list first holds 10 rows. Scrolling to row 9, the last of that page, loads the other
        // 2.
        for (i in 10..20) member(cid, "m$i", "Membre $i")
        openSettings(cid, "Les amis")
        click(R.id.channel_settings_button_members)
        val list = view<RecyclerView>(R.id.controller_channel_members_list)
        waitUntil("first page") { top is ChannelMembersController && list.adapter!!.itemCount == 10 && texts().contains("12") }
        list.scrollToPosition(9)
        waitUntil("second page") { list.adapter!!.itemCount == 12 }
    }

    @Test
    fun roleButtonsQueueTheNewRoleAndTheScreenShowsIt() {
        val (cid, bob) = openBob()
        // Each role button writes the new role and then hides because it matches the current role,
        // and set_regular appears once Bob is no longer regular. The order walks through
        // moderator, spectator, member and admin.
        click(R.id.controller_member_details_add_mod)
        waitUntil("Bob moderator") { read("channels/roles/$cid/$bob") == "moderator" && !visible(R.id.controller_member_details_add_mod) && visible(R.id.controller_member_details_set_regular) }
        click(R.id.controller_member_switch_spectator)
        waitUntil("Bob spectator") { read("channels/roles/$cid/$bob") == "spectator" && !visible(R.id.controller_member_switch_spectator) }
        click(R.id.controller_member_details_set_regular)
        waitUntil("Bob member") { read("channels/roles/$cid/$bob") == "member" && !visible(R.id.controller_member_details_set_regular) }
        click(R.id.controller_member_details_add_admin)
        waitUntil("Bob admin") { read("channels/roles/$cid/$bob") == "admin" && !visible(R.id.controller_member_details_add_admin) }
    }

    @Test
    fun warnWithAReasonIsRecordedAndShownInTheMembersFeed() {
        val (cid, bob) = openBob()
        click(R.id.controller_member_details_send_warning)
        waitUntil("reason dialog") { top is ReasonDialogController }
        // The shared reason dialog labels its button by action: warn here, ban in the ban test.
        assertEquals(activity.getString(R.string.button_warn), view<TextView>(R.id.controller_dialog_reason_button).text.toString())
        view<EditText>(R.id.controller_dialog_reason_text).setText("Spam")
        click(R.id.controller_dialog_reason_button)
        // The warn raises Bob's warns stat to 1, read back as a Long, and the details screen shows
        // the same count.
        waitUntil("warned") { top is MemberDetailsController && read("channels/statsmembers/$cid/$bob/warns") == 1L &&
            view<TextView>(R.id.controller_member_details_warnings_counts).text == "1" }
        // The warn is also written to Bob's feed with the reason and the sender's uid.
        val warn = read("users/feed/$bob/$cid/channel/warn") as Map<*, *>
        assertEquals("Spam", warn["reason"])
        assertEquals(uid(), warn["from"])
        // This runs last because it closes the activity and signs in as Bob, whose feed must show
        // the warn text built from the reason.
        feedOfShows("bob@mail.example", activity.getString(R.string.feed_channel_user_warn, "Spam"))
    }

    @Test
    fun banWithAnEmptyReasonBansAndHidesTheModerationButtons() {
        val (cid, bob) = openBob()
        click(R.id.controller_member_ban_member)
        waitUntil("reason dialog") { top is ReasonDialogController }
        assertEquals(activity.getString(R.string.button_ban), view<TextView>(R.id.controller_dialog_reason_button).text.toString())
        // Clicking with the reason left blank still bans, and the reason is stored as an empty
        // string.
        click(R.id.controller_dialog_reason_button)
        waitUntil("banned") { top is MemberDetailsController && read("channels/roles/$cid/$bob") == "banned" && !visible(R.id.controller_member_ban_member) }
        // Once Bob is banned, both the ban and warn buttons are hidden.
        assertEquals(false, visible(R.id.controller_member_details_send_warning))
        assertEquals("", (read("users/feed/$bob/$cid/channel/ban") as Map<*, *>)["reason"])
    }
}
