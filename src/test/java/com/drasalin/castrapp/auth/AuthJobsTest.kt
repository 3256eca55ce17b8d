/*
 * Tests signing in, registering, resetting a password and signing out with FirebaseAuth and
 * FirebaseMessaging, whose test hooks (failNextCallForTests, getPasswordResetEmails,
 * getSubscribedTopics) force failures and expose what was sent. registeredUser prepares an email
 * account before launch(). openProfile, profileView, profileShows and profileName find the Profile
 * page inside Home's child routers and look it up afresh on each call. Each test then walks the
 * screens by typing, clicking and waiting on the top controller, and checks the uid, the profile
 * layout and the database paths the app writes.
 */
package com.drasalin.castrapp.auth

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.DrasalinApplication
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterExecutionController
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterPasswordController
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderController
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterTosController
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterUsernameController
import com.drasalin.castrapp.ui.containers.auth.reset_password.AuthResetPasswordController
import com.drasalin.castrapp.ui.containers.auth.signin.AuthSigninController
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.profile.ProfileController
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** An email user made through the auth stand-in before launch(), left signed in if [stay]; returns its uid. */
internal fun AppTestCase.registeredUser(email: String, password: String, stay: Boolean = false): String {
    val auth = FirebaseAuth.getInstance()
    // Signing in anonymously and then linking the email credential gives an email user whose uid
    // is the anonymous one, and that uid is what is returned.
    auth.signInAnonymously(); idle()
    val uid = auth.currentUser!!.uid
    auth.currentUser!!.linkWithCredential(EmailAuthProvider.getCredential(email, password)); idle()
    // Signed out by default so launch() starts without this user; stay keeps the email user signed
    // in, as the sign-out test needs.
    if (!stay) auth.signOut()
    idle()
    return uid
}

/** The Profile page (page 0 of HomeController), reached with the toolbar's left icon. */
internal fun AppTestCase.openProfile(): View {
    // Home's view must exist before the click so the toolbar icon can be found, and the icon is
    // looked up from the window's decor view rather than from the top controller's view.
    waitUntil("home") { top is HomeController && top.view != null }
    click(R.id.component_toolbar_home_icon_start, activity.window.decorView)
    // The !! fails at once if no child router of Home holds the Profile page.
    return profileView()!!
}

/** The current view of the Profile page (HomeController's view is rebuilt after a pushed screen pops). */
internal fun AppTestCase.profileView(): View? = router.backstack.first().controller().childRouters
    .firstOrNull { it.backstackSize > 0 && it.backstack.first().controller() is ProfileController }
    ?.backstack?.first()?.controller()?.view

/**
 * False both when the view is hidden or gone and when no Profile view exists.
 */
internal fun AppTestCase.profileShows(id: Int) = profileView()?.findViewById<View>(id)?.visibility == View.VISIBLE

/**
 * Without a Profile view the safe call yields null, and toString() turns it into the text "null",
 * so a name comparison fails instead of throwing.
 */
internal fun AppTestCase.profileName() = profileView()?.findViewById<TextView>(R.id.controller_profile_username)?.text.toString()

class AuthJobsTest : AppTestCase() {

    // setText on an EditText notifies its TextWatchers, so the screen's checks run as they would
    // for typed text.
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    private fun string(id: Int) = activity.getString(id)

    // Goes through the Profile page's sign-in button, as a user would, and waits until the sign-in
    // view is built.
    private fun openSignIn() {
        click(R.id.controller_profile_btn_sign_in, openProfile())
        waitUntil("sign-in screen") { top is AuthSigninController && top.view != null }
    }

    // Fills both fields and then submits; each caller waits for the outcome itself.
    private fun signIn(email: String, password: String) {
        type(R.id.controller_auth_sign_in_email_input, email)
        type(R.id.controller_auth_sign_in_password_input, password)
        click(R.id.controller_auth_sign_in_button)
    }

    // Polls the error view until it holds exactly the resource string; the resolved message also
    // serves as the wait's label.
    private fun errorShown(id: Int, message: Int) =
        waitUntil(string(message)) { view<TextView>(id).text.toString() == string(message) }

    @Test
    fun signInShowsTheRegisteredUser() {
        val uid = registeredUser("ana@mail.example", "secret1")
        // deviceId is set before launch so the device entry written at sign-in uses it; the
        // expected entry maps it to "android/" plus the OS release.
        DrasalinApplication.deviceId = "device-1"
        launch()
        openSignIn()
        signIn("ana@mail.example", "secret1")
        // uid() equal to the registered uid shows the app is signed into that account and not into
        // its own anonymous one.
        waitUntil("signed in") { uid() == uid && top is HomeController }
        waitUntil("registered profile") { profileShows(R.id.profile_button_sign_out) }
        assertFalse(profileShows(R.id.controller_profile_btn_register))
        assertEquals((read("users/profiles/$uid") as Map<*, *>)["name"], profileName())
        assertEquals(mapOf("device-1" to "android/" + android.os.Build.VERSION.RELEASE), read("users/devices/$uid"))
        assertTrue(read("users/tokens/$uid") is String)
    }

    @Test
    fun signInErrorsShowTheirMessage() {
        registeredUser("ana@mail.example", "secret1")
        launch()
        openSignIn()
        // A wrong password and an unknown email both end in the same invalid-credentials message.
        signIn("ana@mail.example", "wrong-password")
        errorShown(R.id.controller_auth_sign_in_error, R.string.error_sign_in_invalid_credentials)
        signIn("nobody@mail.example", "secret1")
        errorShown(R.id.controller_auth_sign_in_error, R.string.error_sign_in_invalid_credentials)
        // The hook makes the next auth call throw the given exception, so even the correct
        // password fails here with the too-many-requests message.
        FirebaseAuth.failNextCallForTests(FirebaseTooManyRequestsException("blocked"))
        signIn("ana@mail.example", "secret1")
        errorShown(R.id.controller_auth_sign_in_error, R.string.error_sign_in_too_many_resquests)
        // After three failed attempts the session is still the anonymous one the app started with.
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
    }

    @Test
    fun registerInFiveScreens() {
        launch()
        // This is the uid of the anonymous user made at launch, kept to check that registration
        // upgrades that same account.
        val uid = uid()!!
        click(R.id.controller_profile_btn_register, openProfile())
        waitUntil("provider screen") { top is AuthRegisterProviderController && top.view != null }
        type(R.id.controller_auth_register_provider_input, "bob@mail.example")
        // Next is enabled only after the email check finishes, so the test waits for it before
        // clicking.
        waitUntil("email checked") { view<View>(R.id.controller_auth_register_provider_next).isEnabled }
        click(R.id.controller_auth_register_provider_next)
        waitUntil("tos screen") { top is AuthRegisterTosController && top.view != null }
        // The terms screen repeats the email chosen on the first screen.
        assertTrue(texts(top.view!!).contains("bob@mail.example"))
        click(R.id.controller_auth_register_tos_button)
        waitUntil("password screen") { top is AuthRegisterPasswordController && top.view != null }
        type(R.id.controller_auth_register_password_input, "secret1")
        click(R.id.controller_auth_register_password_button)
        waitUntil("username screen") { top is AuthRegisterUsernameController && top.view != null }
        type(R.id.controller_auth_register_username_input, "Bobby")
        // As on the email screen, the button is enabled only once the name check has passed.
        waitUntil("name checked") { view<View>(R.id.controller_auth_register_username_button).isEnabled }
        click(R.id.controller_auth_register_username_button)
        waitUntil("back home") { top is HomeController }
        waitUntil("registered profile") { profileShows(R.id.profile_button_sign_out) && profileName() == "Bobby" }
        assertEquals(uid, uid())
        assertEquals("bob@mail.example", FirebaseAuth.getInstance().currentUser!!.email)
        // The username index stores the name lowercased: "Bobby" becomes "bobby".
        assertEquals("bobby", read("users/usernames/$uid"))
    }

    @Test
    fun registerChecksEmailPasswordAndUsername() {
        registeredUser("taken@mail.example", "secret1")
        launch()
        write("users/usernames/someone", "bobby")
        click(R.id.controller_profile_btn_register, openProfile())
        waitUntil("provider screen") { top is AuthRegisterProviderController && top.view != null }
        val emailLayout = view<TextInputLayout>(R.id.controller_auth_register_provider_input_layout)
        for ((email, error) in listOf("taken@mail.example" to R.string.error_register_email_unavailable,
                "not-an-email" to R.string.error_register_email_invalid)) {
            type(R.id.controller_auth_register_provider_input, email)
            waitUntil(email) { emailLayout.error?.toString() == string(error) }
            assertFalse(view<View>(R.id.controller_auth_register_provider_next).isEnabled)
        }
        // A lookup that fails for another reason ends the check with an error too.
        FirebaseAuth.failNextCallForTests(FirebaseTooManyRequestsException("blocked"))
        type(R.id.controller_auth_register_provider_input, "bob@mail.example")
        waitUntil("failed lookup") { emailLayout.error?.toString() == string(R.string.error_auth_unknown) }
        // The password screen is pushed directly with the email argument, which skips the provider
        // and terms screens whose checks have just failed.
        router.pushController(RouterTransaction.with(AuthRegisterPasswordController(
            Bundle().apply { putString(AuthRegisterPasswordController.EMAIL_KEY, "bob@mail.example") })))
        waitUntil("password screen") { top is AuthRegisterPasswordController && top.view != null }
        // The probes bracket the accepted length: 5 characters are rejected, 6 accepted and 101
        // rejected. The password is also the assertion's message, so a failure names the probe.
        for ((password, valid) in listOf("12345" to false, "123456" to true, "x".repeat(101) to false)) {
            type(R.id.controller_auth_register_password_input, password); idle()
            assertEquals(password, valid, view<View>(R.id.controller_auth_register_password_button).isEnabled)
        }
        assertTrue(texts(top.view!!).contains(string(R.string.controller_auth_register_password_explanation)))
        type(R.id.controller_auth_register_password_input, "secret1")
        click(R.id.controller_auth_register_password_button)
        waitUntil("username screen") { top is AuthRegisterUsernameController && top.view != null }
        val nameLayout = view<TextInputLayout>(R.id.controller_auth_register_username_input_layout)
        // "Bobby" clashes with the stored "bobby", so the availability check ignores case. A
        // space, 51 characters and an empty name each get their own error, and every case keeps
        // the button disabled.
        for ((name, error) in listOf("Bobby" to R.string.error_user_name_unavailable,
                "bob by" to R.string.error_user_name_invalid, "b".repeat(51) to R.string.error_user_name_too_long,
                "" to R.string.error_user_name_empty)) {
            type(R.id.controller_auth_register_username_input, name)
            waitUntil(name) { nameLayout.error?.toString() == string(error) }
            assertFalse(view<View>(R.id.controller_auth_register_username_button).isEnabled)
        }
    }

    @Test
    fun registerFailureShowsTheErrorCardAndRetries() {
        launch()
        val uid = uid()!!
        // Only the next auth call fails, so the first registration attempt meets the collision
        // error and the retry goes through.
        FirebaseAuth.failNextCallForTests(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "in use"))
        // The execution screen is started directly with the email, password and username in its
        // arguments.
        router.pushController(RouterTransaction.with(AuthRegisterExecutionController(
            Bundle().apply {
                putString(AuthRegisterExecutionController.EMAIL_KEY, "bob@mail.example")
                putString(AuthRegisterExecutionController.PASSWORD_KEY, "secret1")
                putString(AuthRegisterExecutionController.USERNAME_KEY, "Bobby")
            })))
        waitUntil("error card") { top.view != null && view<View>(R.id.controller_auth_register_execution_error_card).visibility == View.VISIBLE }
        errorShown(R.id.controller_auth_register_execution_error, R.string.error_auth_user_collision)
        // The failed attempt leaves the anonymous user in place.
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        click(R.id.controller_auth_register_execution_retry)
        // Retry finishes registration under the same uid and stores the lowercased name.
        waitUntil("registered") { top is HomeController && read("users/usernames/$uid") == "bobby" }
    }

    @Test
    fun resetPasswordSendsTheMail() {
        registeredUser("ana@mail.example", "secret1")
        launch()
        openSignIn()
        // The email typed on sign-in is carried over to the reset screen's field, as checked
        // below.
        type(R.id.controller_auth_sign_in_email_input, "ana@mail.example")
        click(R.id.controller_auth_sign_in_forgotten_password_btn)
        waitUntil("reset screen") { top is AuthResetPasswordController && top.view != null }
        assertEquals("ana@mail.example", view<EditText>(R.id.controller_auth_reset_password_input).text.toString())
        click(R.id.controller_auth_reset_password_button)
        waitUntil("back to sign-in") { top is AuthSigninController }
        // The hook lists the addresses a reset mail went to; one successful send leaves exactly
        // one entry.
        assertEquals(listOf("ana@mail.example"), FirebaseAuth.getPasswordResetEmails())
        assertEquals(activity.getString(R.string.auth_reset_password_success, "ana@mail.example"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resetPasswordErrorsShowTheirMessage() {
        launch()
        openSignIn()
        click(R.id.controller_auth_sign_in_forgotten_password_btn)
        waitUntil("reset screen") { top is AuthResetPasswordController && top.view != null }
        // An unknown address and a malformed one each show their own error; the malformed case
        // reuses the register screen's invalid-email string.
        for ((email, error) in listOf("nobody@mail.example" to R.string.error_reset_password_invalid_user,
                "not-an-email" to R.string.error_register_email_invalid)) {
            type(R.id.controller_auth_reset_password_input, email)
            click(R.id.controller_auth_reset_password_button)
            errorShown(R.id.controller_auth_reset_password_error, error)
        }
        // Neither failed attempt sent a mail.
        assertTrue(FirebaseAuth.getPasswordResetEmails().isEmpty())
    }

    @Test
    fun signOutGivesANewAnonymousUser() {
        // stay = true keeps the email user signed in at launch, and the news topic is seeded under
        // its uid so the app subscribes to it on start.
        val uid = registeredUser("ana@mail.example", "secret1", stay = true)
        write("users/settings/registeredTopics/$uid/news", true)
        launch()
        waitUntil("topics subscribed") { FirebaseMessaging.getSubscribedTopics().contains("news") }
        val profile = openProfile()
        waitUntil("registered profile") { profileShows(R.id.profile_button_sign_out) }
        click(R.id.profile_button_sign_out, profile)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After sign-out the app holds a new anonymous uid that already has its own profile.
        waitUntil("new anonymous user") { uid() != null && uid() != uid && read("users/profiles/${uid()}") != null }
        waitUntil("anonymous profile") { profileShows(R.id.controller_profile_btn_register) }
        assertFalse(profileShows(R.id.profile_button_sign_out))
        assertEquals((read("users/profiles/${uid()}") as Map<*, *>)["name"], profileName())
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        // The old account's token is removed and its news topic unsubscribed.
        assertNull(read("users/tokens/$uid"))
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("news"))
    }
}
