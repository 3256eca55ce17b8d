/*
 * Exercises the profile page and the screens it opens. This covers what the page shows, random
 * names and colours for anonymous and registered users, name validation, setting a picture from
 * the library or the camera, a failed upload, invitations, and the notification settings. Each
 * test launches the app and works through the UI, then checks both the screen and what ends up
 * under users/... in the database. registeredOn creates a registered user before launch and opens
 * a profile sub-screen. profile, color and shownColor compare the stored values with what is
 * displayed.
 */
package com.drasalin.castrapp.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.BuildConfig
import com.drasalin.castrapp.R
import com.drasalin.castrapp.auth.openProfile
import com.drasalin.castrapp.auth.profileName
import com.drasalin.castrapp.auth.profileShows
import com.drasalin.castrapp.auth.profileView
import com.drasalin.castrapp.auth.registeredUser
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.profile.edit.name.ChangeNameController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.ChangePictureController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.CropPictureController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.ShowPictureController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.ValidatePictureController
import com.drasalin.castrapp.ui.containers.profile.settings.ProfileSettingsController
import com.drasalin.castrapp.ui.containers.profile.settings.notifications.SettingsNotificationsController
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ProfileJobsTest : AppTestCase() {

    /**
     * The whole profile map is read each time, and the cast throws if there is no profile yet.
     */
    private fun profile(key: String) = (read("users/profiles/${uid()}") as Map<*, *>)[key]

    /**
     * The colour can come back as any Number type, so it is narrowed to Int before comparison.
     */
    private fun color() = (profile("color") as Number).toInt()

    /**
     * The text colour of the love count is used as the colour the profile displays.
     */
    private fun shownColor() = profileView()!!.findViewById<TextView>(R.id.controller_profile_love_count).currentTextColor

    /**
     * The result is false when the root is null or has no picture view.
     */
    private fun pictureShown(root: View?) =
        root?.findViewById<View>(R.id.component_drasalin_profile_pic_image_view)?.visibility == View.VISIBLE

    /**
     * The localised message also serves as the label for the wait.
     */
    private fun errorShown(message: Int) = waitUntil(activity.getString(message)) {
        view<TextView>(R.id.profile_change_name_error_textview).text.toString() == activity.getString(message)
    }

    /** A registered user, signed in at launch, on the screen the profile button [id] pushes. */
    private fun registeredOn(id: Int): String {
        // stay = true keeps the registered user signed in for launch.
        val uid = registeredUser("ana@mail.example", "secret1", stay = true)
        launch()
        val page = openProfile()
        // The sign-out button marks the registered layout, and it has to be there before the
        // profile button is clicked.
        waitUntil("registered layout") { profileShows(R.id.profile_button_sign_out) }
        click(id, page)
        // The wait ends once any controller other than home is on top with its view created.
        waitUntil("pushed screen") { top !is HomeController && top.view != null }
        return uid
    }

    private fun writePng(file: File) = file.outputStream().use {
        // Writes a 300×200 ARGB bitmap. PNG is lossless, so the quality of 100 has no effect.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    @Test
    fun profileShowsNameColourPictureAndStats() {
        launch()
        write("users/stats/${uid()}", mapOf("messages" to 12, "love" to 3))
        // The stats and colour 4 are written after launch, so the page has to pick them up while
        // it runs.
        write("users/profiles/${uid()}/color", 4)
        val page = openProfile()
        waitUntil("stats") { texts(page).containsAll(listOf("12", "3")) }
        assertEquals(profile("name"), profileName())
        assertEquals(ColorUtil.getUserColor(activity.resources, 4), shownColor())
        // The anonymous layout shows register and change-name, but neither sign-out nor a picture.
        assertTrue(profileShows(R.id.controller_profile_btn_register) && profileShows(R.id.profile_button_change_name))
        assertFalse(profileShows(R.id.profile_button_sign_out) || pictureShown(profileView()))
        // The picture's uri does not point at a real file. The test only waits for the picture
        // view to become visible.
        write("users/profiles/${uid()}/picture", mapOf("uri" to "file:///none.jpg", "md" to mapOf("type" to "image/jpeg")))
        waitUntil("picture") { pictureShown(profileView()) }
    }

    @Test
    fun anonymousRandomNameAndColourAreWritten() {
        launch()
        val page = openProfile()
        click(R.id.profile_button_change_name, page)
        // After two quick clicks, the name written to the database has to match the name finally
        // shown.
        click(R.id.profile_button_change_name, page)
        val shown = profileName()
        waitUntil("name written") { profile("name") == shown }
        val before = color()
        // Each quick click shows a colour other than the one on screen; the last one differs from before.
        var clicks = 0
        // The loop always clicks 60 times, since clicks++ < 60 holds for clicks 0 to 59. After
        // that, it keeps going only while the screen still shows the starting colour.
        while (clicks++ < 60 || shownColor() == ColorUtil.getUserColor(activity.resources, before)) {
            val onScreen = shownColor()
            click(R.id.profile_button_change_color, page)
            assertNotEquals(onScreen, shownColor())
        }
        // The stored colour has to end up different from the one before the loop.
        waitUntil("colour written") { color() != before }
        assertEquals(ColorUtil.getUserColor(activity.resources, color()), shownColor())
        assertEquals(shown, profileName())
    }

    @Test
    fun registeredRandomColourGoesThroughTheRest() {
        val uid = registeredUser("ana@mail.example", "secret1", stay = true)
        launch()
        val page = openProfile()
        waitUntil("registered layout") { profileShows(R.id.profile_button_sign_out) }
        // Registered users have no random-name button.
        assertFalse(profileShows(R.id.profile_button_change_name))
        val before = color()
        click(R.id.profile_button_change_color, page)
        waitUntil("colour patched") { color() != before }
        assertEquals(ColorUtil.getUserColor(activity.resources, color()), shownColor())
        // The uid stays the same, so changing the colour keeps the user on the same account.
        assertEquals(uid, uid())
    }

    @Test
    fun changeNameOfARegisteredUser() {
        val uid = registeredOn(R.id.profile_button_change_name_registered)
        assertTrue(top is ChangeNameController)
        view<EditText>(R.id.profile_change_name_new_name_input).setText("Annie")
        waitUntil("valid") { view<View>(R.id.profile_change_name_validate).isEnabled }
        click(R.id.profile_change_name_validate)
        waitUntil("saved") { top is HomeController && profileName() == "Annie" }
        assertEquals("Annie", profile("name"))
        // The username index stores the new name in lower case, so "Annie" is stored as "annie".
        assertEquals("annie", read("users/usernames/$uid"))
    }

    @Test
    fun changeNameErrorsShowTheirMessage() {
        registeredOn(R.id.profile_button_change_name_registered)
        val current = profile("name") as String
        assertTrue(texts(top.view!!).contains(current))
        // The cases are: a one-letter name that is valid, an empty name, 51 characters, a name
        // with a space, and the unchanged current name. Each invalid case has its own message.
        for ((name, error) in listOf("x" to null, "" to R.string.error_user_name_empty,
                "a".repeat(51) to R.string.error_user_name_too_long, "an nie" to R.string.error_user_name_invalid,
                current to R.string.error_user_name_unchanged)) {
            view<EditText>(R.id.profile_change_name_new_name_input).setText(name)
            if (error == null) waitUntil("valid") { view<View>(R.id.profile_change_name_validate).isEnabled }
            else errorShown(error)
            // The validate button is enabled exactly when the name has no error.
            assertEquals(error == null, view<View>(R.id.profile_change_name_validate).isEnabled)
        }
        // Nothing was validated, so the stored name is unchanged.
        assertEquals(current, profile("name"))
    }

    @Test
    fun changePictureFromTheLibrary() {
        val uid = registeredOn(R.id.profile_button_change_image)
        click(R.id.profile_change_picture_choose_picture)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The library is offered through a chooser, and the result comes back with a file uri for
        // the PNG written to the cache.
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val png = File(activity.cacheDir, "pic.png")
        writePng(png)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The crop screen has to have loaded the image as a drawable before rotate is clicked.
        waitUntil("image to crop") { top is CropPictureController && top.view != null &&
            view<ImageView>(R.id.profile_change_picture_crop_imageview).drawable != null }
        click(R.id.profile_change_picture_rotate_clockwise)
        // As on a slow machine, the screen's streams start late: the click must still upload as this user.
        // An interrupt only ends the pause: the task still runs, as it would on a slow machine.
        RxJavaPlugins.setScheduleHandler { r -> Runnable { try { Thread.sleep(300) } catch (e: InterruptedException) {}; r.run() } }
        // finally always removes the delaying handler, so later code runs without the 300 ms
        // pause.
        try {
            click(R.id.profile_change_picture_crop_validate)
            waitUntil("validate") { top is ValidatePictureController && top.view != null }
            click(R.id.profile_change_picture_validate_button)
        } finally {
            RxJavaPlugins.setScheduleHandler(null)
        }
        waitUntil("uploaded") { top is HomeController && profile("picture") != null }
        val picture = profile("picture") as Map<*, *>
        // The stored picture is read back as a local file, through the path of its uri.
        val stored = File(Uri.parse(picture["uri"] as String).path!!)
        assertTrue(stored.path.endsWith("users/profiles/$uid/profile") && stored.length() > 0)
        // The metadata has to give the type as image/jpeg and a byte count equal to the file's
        // length. Height and width are left out of the comparison.
        assertEquals(mapOf("type" to "image/jpeg", "bytes" to stored.length()), (picture["md"] as Map<*, *>).filterKeys { it != "height" && it != "width" })
        waitUntil("picture on the profile") { pictureShown(profileView()) }
        // After the upload, the profile's picture button leads to a full-size view of that
        // picture.
        click(R.id.profile_button_change_image, profileView()!!)
        waitUntil("change picture") { top is ChangePictureController && top.view != null }
        click(R.id.profile_change_picture_show)
        waitUntil("full size") { top is ShowPictureController && pictureShown(top.view) }
    }

    @Test
    fun takePictureWithTheCameraAfterThePermission() {
        registeredOn(R.id.profile_button_change_image)
        click(R.id.profile_change_picture_take_picture)
        val request = shadowOf(activity).lastRequestedPermission
        // The camera path asks for storage write permission first.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent
        // resolves once permission is granted.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "Camera" } })
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The app supplies the output uri, and the test writes a 300×200 JPEG there in place of
        // the camera.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data, because the photo is already at the output uri. The crop
        // screen has to receive that same uri.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil("crop") { top is CropPictureController && top.view != null }
        assertEquals(output.toString(), top.args.getString(CropPictureController.KEY_PICTURE_URI))
    }

    @Test
    fun failedUploadStaysOnTheValidationScreen() {
        registeredOn(R.id.profile_button_change_image)
        // The validation screen is pushed with a path to missing.jpg, a file that is never
        // created, so the upload must fail.
        router.pushController(RouterTransaction.with(ValidatePictureController(Bundle().apply {
            putString(ValidatePictureController.IMAGE_PATH, Uri.fromFile(File(activity.cacheDir, "missing.jpg")).toString())
        })))
        waitUntil("validate") { top is ValidatePictureController && top.view != null }
        click(R.id.profile_change_picture_validate_button)
        // A re-enabled validate button means the error was handled and the screen stayed in place,
        // with no picture stored.
        waitUntil("upload error") { view<View>(R.id.profile_change_picture_validate_button).isEnabled }
        assertNull(profile("picture"))
        click(R.id.profile_change_picture_take_another_picture)
        waitUntil("back to the choice") { top is ChangePictureController }
    }

    @Test
    fun inviteFriendsRegistersTheInvitations() {
        launch()
        // The name Zoé and colour 2 are seeded so the invitation's HTML can be checked against
        // them.
        write("users/profiles/${uid()}", mapOf("name" to "Zoé", "color" to 2))
        val page = openProfile()
        waitUntil("invite button") { profileShows(R.id.profile_button_invite) && profileName() == "Zoé" }
        click(R.id.profile_button_invite, page)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", started.intent.action)
        val extras = started.intent.extras!!
        // At least one extra has to be HTML that contains the name, the expected colour string,
        // and ColorUtil's fallback picture for colour 2.
        assertTrue(extras.keySet().map { "${extras.get(it)}" }.any { it.startsWith("<!doctype html>") &&
            it.contains("Zoé") && it.contains("#37B34A") && it.contains(ColorUtil.getFallbackPicture(2)) })
        val ids = arrayOf("inv-1", "inv-2")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", ids))
        // Each returned invitation id gets its own entry with the inviter's uid, and nothing is
        // left under queues/tasks/invitationRegister.
        waitUntil("registered") { read("backend/invitations/inv-2") != null }
        assertEquals(uid(), (read("backend/invitations/inv-1") as Map<*, *>)["userId"])
        assertNull(read("queues/tasks/invitationRegister"))
    }

    @Test
    fun settingsShowTheVersionAndNotificationSwitchesWrite() {
        launch()
        val uid = uid()!!
        // The news topic is recorded as registered and subscribed, and channel_ban is stored as
        // false before the settings open.
        write("users/settings/registeredTopics/$uid/news", true)
        write("users/settings/notifications/$uid/channel_ban", false)
        FirebaseMessaging.getInstance().subscribeToTopic("news"); idle()
        click(R.id.profile_button_settings, openProfile())
        waitUntil("settings") { top is ProfileSettingsController && top.view != null }
        assertTrue(texts(top.view!!).contains("Drasalin ${BuildConfig.VERSION_NAME} Beta\n\"À la recherche du respect\""))
        click(R.id.controller_profile_settings_useless_param)
        assertTrue(view<Switch>(R.id.controller_profile_settings_useless_param).isChecked)
        click(R.id.controller_profile_settings_notifications_button)
        waitUntil("notifications") { top is SettingsNotificationsController && top.view != null }
        val switches = mapOf("allow_online" to R.id.controller_profile_settings_notifications_general_allow_online,
            "private_message" to R.id.controller_profile_settings_notifications_chat_private_message,
            "channel_invite" to R.id.controller_profile_settings_notifications_chat_channel_invite,
            "channel_quoted" to R.id.controller_profile_settings_notifications_chat_channel_quoted,
            "channel_warn" to R.id.controller_profile_settings_notifications_chat_channel_warn,
            "channel_ban" to R.id.controller_profile_settings_notifications_chat_channel_ban,
            "message_loved" to R.id.controller_profile_settings_notifications_chat_message_loved,
            "channel_activity" to R.id.controller_profile_settings_notifications_admin_channel_activity)
        // Every switch is expected checked except channel_ban, which was seeded false.
        waitUntil("stored values") { switches.all { (k, id) -> view<Switch>(id).isChecked == (k != "channel_ban") } }
        assertFalse(view<Switch>(R.id.controller_profile_settings_notifications_general_disabled).isChecked)
        // Each click flips its switch, so the value written back is true only for channel_ban and
        // false for all the others.
        for ((key, id) in switches) {
            click(id)
            waitUntil(key) { read("users/settings/notifications/$uid/$key") == (key == "channel_ban") }
        }
        val disabled = R.id.controller_profile_settings_notifications_general_disabled
        // Turning notifications off stores disabled = true, unsubscribes the registered news
        // topic, and disables the other switches.
        click(disabled)
        waitUntil("disabled") { read("users/settings/notifications/$uid/disabled") == true }
        waitUntil("unsubscribed") { !FirebaseMessaging.getSubscribedTopics().contains("news") }
        assertFalse(view<View>(R.id.controller_profile_settings_notifications_general_allow_online).isEnabled)
        // Turning notifications back on stores false and subscribes the news topic again.
        click(disabled)
        waitUntil("enabled again") { read("users/settings/notifications/$uid/disabled") == false }
        waitUntil("resubscribed") { FirebaseMessaging.getSubscribedTopics().contains("news") }
    }
}
