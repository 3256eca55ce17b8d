/*
 * Exercises the channel settings screen as the channel's admin: renaming and describing,
 * validation messages, the colour button, deletion, and a new picture. Each test creates a
 * channel, and then the shared openSettings helper opens it and waits for the settings screen with
 * its name card filled. ChannelRulesTest and InviteMembersTest also use that helper. Each change
 * is checked in the database under channels/all and, where the test goes back, on the messaging
 * screen, so it is traced from input to storage to display.
 */
package com.drasalin.castrapp.channel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.ui.components.cards.DrasalinTextInputCard
import com.drasalin.castrapp.ui.containers.channel.settings.ChannelSettingsController
import com.drasalin.castrapp.ui.containers.channel.settings.ValidateChannelPictureController
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.CropPictureController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens the channel and, once the admin's configure button shows, its settings. */
internal fun AppTestCase.openSettings(cid: String, name: String) {
    openChannel(cid)
    // The click only happens after the configure button is visible, so it never lands on a button
    // that is still hidden.
    waitUntil("admin buttons") { view<View>(R.id.controller_messaging_configure_channel_button).visibility == View.VISIBLE }
    click(R.id.controller_messaging_configure_channel_button)
    // Checking that the name card holds the expected name shows the channel's data is in the form,
    // not just that the controller is on top.
    waitUntil("settings") { top is ChannelSettingsController && view<DrasalinTextInputCard>(R.id.channel_settings_card_name).text == name }
}

class ChannelSettingsTest : AppTestCase() {

    private fun card(id: Int) = view<DrasalinTextInputCard>(id)
    /**
     * This is a getter, not a stored value, so each use looks the button up again in the current
     * view.
     */
    private val save get() = view<Button>(R.id.channel_settings_button_save)

    @Test
    fun editedNameAndDescriptionAreSavedAndShownOnTheChannel() {
        launch()
        val cid = createChannel("Les amis")
        openSettings(cid, "Les amis")

        card(R.id.channel_settings_card_name).inputCardField.setText("Les copains")
        card(R.id.channel_settings_card_description).inputCardField.setText("Entre copains")
        // Save is clicked only once it is both visible and enabled, after the screen has reacted
        // to the new text.
        waitUntil("save enabled") { save.visibility == View.VISIBLE && save.isEnabled }
        save.performClick()
        waitUntil("saved") { read("channels/all/$cid/name") == "Les copains" && read("channels/all/$cid/description") == "Entre copains" }

        // Going back from settings leads to the channel screen, which must then show the new name.
        activity.onBackPressed()
        waitUntil("channel shows its new name") { top is MessagingController && texts().contains("Les copains") }
    }

    @Test
    fun invalidNameOrDescriptionShowsItsMessageAndDisablesSave() {
        launch()
        val cid = createChannel("Les amis")
        openSettings(cid, "Les amis")
        val name = card(R.id.channel_settings_card_name)
        val desc = card(R.id.channel_settings_card_description)

        // Each bad input is tried in turn and must show its own error and leave save disabled: an
        // empty name, a 41-character name, then a valid name with a 251-character description.
        name.inputCardField.setText("")
        waitUntil("empty name refused") { name.inputCardError.text == activity.getString(R.string.error_channel_name_empty) && !save.isEnabled }
        name.inputCardField.setText("x".repeat(41))
        waitUntil("long name refused") { name.inputCardError.text == activity.getString(R.string.error_channel_name_too_long) && !save.isEnabled }
        name.inputCardField.setText("Les amis")
        desc.inputCardField.setText("x".repeat(251))
        waitUntil("long description refused") { desc.inputCardError.text == activity.getString(R.string.error_channel_desc_too_long) && !save.isEnabled }
        // None of the rejected inputs reached the database, so the name is still the one the
        // channel was created with.
        assertEquals("Les amis", read("channels/all/$cid/name"))
    }

    @Test
    fun colourButtonPatchesANewColourShownOnTheChannel() {
        launch()
        val cid = createChannel("Les amis")
        // Writing 0 first gives a known colour, so the change the button makes can be detected by
        // comparing against this value.
        write("channels/all/$cid/color", 0)
        val before = read("channels/all/$cid/color")
        openSettings(cid, "Les amis")

        click(R.id.channel_settings_color_button)
        waitUntil("colour saved", 10000) { read("channels/all/$cid/color") != before }
        // The database gives the colour back as a Number, and it is turned into an Int so
        // ColorUtil can map it.
        val color = (read("channels/all/$cid/color") as Number).toInt()

        activity.onBackPressed()
        val title = activity.findViewById<TextView>(R.id.component_toolbar_title_text)
        waitUntil("channel title in the new colour") {
            // The toolbar title must use the colour ColorUtil derives from the stored value, which
            // shows that the channel screen picked up the new colour.
            top is MessagingController && title.text == "Les amis" && title.currentTextColor == ColorUtil.getUserColor(activity.resources, color)
        }
    }

    @Test
    fun deleteAfterConfirmQueuesTheTaskAndReturnsToRoot() {
        launch()
        val cid = createChannel("Les amis")
        openSettings(cid, "Les amis")

        click(R.id.channel_settings_delete_button)
        // ShadowDialog returns the last dialog that was shown, and clicking its positive button
        // confirms the deletion.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion counts as done once a deleted marker exists for the channel and the router
        // holds only the home controller.
        waitUntil("deleted and back home") { read("channels/all/$cid/deleted") != null && router.backstackSize == 1 && top is HomeController }
    }

    @Test
    fun pictureFromTheLibraryIsCroppedUploadedAndShown() {
        launch()
        val cid = createChannel("Les amis")
        openSettings(cid, "Les amis")

        click(R.id.chatroom_use_picture)
        // The picture button starts an activity for result, and that intent is captured so the
        // test can answer it.
        val started = shadowOf(activity).nextStartedActivityForResult
        val png = File(activity.cacheDir, "pic.png")
        // A 300 by 200 PNG written to the cache directory is the picked image, and its file URI is
        // returned with RESULT_OK.
        val bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The picture loads into the crop view in the background; validate crops what is there.
        waitUntil("crop") { top is CropPictureController && top.view != null &&
            view<ImageView>(R.id.profile_change_picture_crop_imageview).drawable != null }
        // Validate crops whatever drawable the crop view holds, which is why the wait above
        // requires one to be present.
        click(R.id.profile_change_picture_crop_validate)
        waitUntil("validate") { top is ValidateChannelPictureController && top.view != null }
        click(R.id.channel_change_picture_validate_button)

        // The upload counts as done when the screen is back on settings and a picture URI is
        // stored for the channel.
        waitUntil("uploaded, back to settings") { top is ChannelSettingsController && read("channels/all/$cid/picture/uri") != null }
        // The stored URI is a file URI, so its path must end with the channel's picture path and
        // the file must not be empty.
        val stored = File(Uri.parse(read("channels/all/$cid/picture/uri") as String).path!!)
        assertTrue(stored.path.endsWith("channels/all/$cid/channel") && stored.length() > 0)
        waitUntil("picture shown") {
            // The image view inside the settings picture view becomes visible once the stored
            // picture is displayed.
            view<View>(R.id.channel_settings_pic_view).findViewById<View>(R.id.component_drasalin_profile_pic_image_view).visibility == View.VISIBLE
        }
    }
}
