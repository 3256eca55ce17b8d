/*
 * Drives the channel rules screen end to end: it opens the screen from the admin's settings, sets
 * the access radio buttons and the registered-only box, saves, and checks what the database holds.
 * openRules depends on openSettings from ChannelSettingsTest, and saveRules expects the app to
 * return to settings, so a test can press the rules button again and see the stored choice loaded
 * back. Going private must clear the channel from the three public lists, and going public must
 * set the flag again and bring the listings back.
 */
package com.drasalin.castrapp.channel

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesController
import com.drasalin.castrapp.ui.containers.channel.settings.ChannelSettingsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelRulesTest : AppTestCase() {

    private fun openRules(cid: String) {
        openSettings(cid, "Les amis")
        click(R.id.channel_settings_button_rules)
        // Waiting until the progress layout is gone keeps the assertions from reading the radio
        // buttons before the screen has finished loading.
        waitUntil("rules loaded") { top is ChannelRulesController && view<View>(R.id.controller_channel_rules_progress_layout).visibility == View.GONE }
    }

    private fun saveRules() {
        val save = view<Button>(R.id.channel_rules_save_button)
        // Asserting that save is enabled first means a save the screen refuses fails here, not
        // later as a timeout in the wait for navigation.
        assertTrue(save.isEnabled)
        save.performClick()
        waitUntil("rules saved, back to settings") { top is ChannelSettingsController }
    }

    @Test
    fun privateAndRegisteredOnlyAreSavedAndUnlistedThenShownAgain() {
        launch()
        val cid = createChannel("Les amis")
        openRules(cid)
        assertTrue(view<RadioButton>(R.id.part_channel_rules_access_radio_group_public).isChecked)

        click(R.id.part_channel_rules_access_radio_group_private)
        click(R.id.part_channel_rules_access_registered_only)
        saveRules()
        assertEquals(mapOf("public" to false, "registeredOnly" to true), read("channels/rules/$cid"))
        assertEquals(false, read("channels/all/$cid/public"))
        assertNull(read("channels/public/$cid"))
        assertNull(read("channels/publicPopular/$cid"))
        assertNull(read("channels/publicRecent/$cid"))

        click(R.id.channel_settings_button_rules)
        waitUntil("rules shown again") {
            top is ChannelRulesController && view<RadioButton>(R.id.part_channel_rules_access_radio_group_private).isChecked &&
                view<CheckBox>(R.id.part_channel_rules_access_registered_only).isChecked
        }
    }

    @Test
    fun goingPublicListsTheChannelAgain() {
        launch()
        val cid = createChannel("Les amis")
        // The private state is written straight into the database: the rules flag, the channel's
        // own flag, and a null for each of the three public lists.
        write("channels/rules/$cid/public", false)
        write("channels/all/$cid/public", false)
        for (list in listOf("public", "publicPopular", "publicRecent")) write("channels/$list/$cid", null)
        openRules(cid)
        assertTrue(view<RadioButton>(R.id.part_channel_rules_access_radio_group_private).isChecked)

        click(R.id.part_channel_rules_access_radio_group_public)
        saveRules()
        assertEquals(mapOf("public" to true, "registeredOnly" to false), read("channels/rules/$cid"))
        assertEquals(true, read("channels/all/$cid/public"))
        // The public entry comes back with rank 1000, but Popular and Recent are only polled for,
        // since they may not be filled yet when the save returns.
        assertEquals(1000L, (read("channels/public/$cid") as Map<*, *>)["rank"])
        waitUntil("in Popular and Recent") { read("channels/publicPopular/$cid") != null && read("channels/publicRecent/$cid") != null }
    }
}
