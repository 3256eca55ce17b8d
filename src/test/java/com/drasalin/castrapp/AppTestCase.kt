package com.drasalin.castrapp

import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.drasalin.castrapp.backend.Backend
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.connection.FirebaseConnectionStateApi
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Flowable
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/**
 * Runs the app as MainActivity joins it, on the stand-ins: a clean database and auth, the
 * backend's workers and REST server, and helpers to wait for the main looper and other threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestCase {

    private var mActivityController: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = mActivityController!!.get()
    val router get() = DrasalinApplication.appRouter!!
    val top: Controller get() = router.backstack.last().controller()

    @Before
    fun resetStandIns() {
        // The app's data objects outlive a test; their listeners go with the stand-ins' reset.
        FirebaseAuthApi.stop()
        FirebaseConnectionStateApi.stop()
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseMessaging.resetForTests()
        Backend.start()
        // FileProvider caches its roots statically, while Robolectric gives each test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun closeActivity() {
        mActivityController?.let {
            it.get().finish()
            it.pause().stop().destroy()
            idle()
        }
    }

    /** Starts MainActivity and waits until the anonymous user is signed in and has a profile. */
    fun launch(): MainActivity {
        mActivityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("signed in") { uid() != null && read("users/profiles/${uid()}") != null }
        // The app's user and token streams replay the previous test's values until the new ones come.
        waitUntil("the app's user and token") {
            latest(FirebaseAuthApi.currentAuthUser.map { it.uid }) == uid() &&
                FirebaseAuth.getUidForToken(latest(FirebaseAuthApi.currentAuthToken) ?: "") == uid()
        }
        return activity
    }

    /** Rebuilds MainActivity from its saved state, as a rotation does. */
    fun recreate() {
        mActivityController!!.recreate()
    }

    /** The value a replaying stream holds now, or null if it has none yet. */
    private fun <T : Any> latest(stream: Flowable<T>): T? =
        stream.firstElement().timeout(100, TimeUnit.MILLISECONDS).onErrorComplete().blockingGet()

    fun uid(): String? = FirebaseAuth.getInstance().currentUser?.uid

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, letting other threads work in between. */
    fun waitUntil(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for: $what")
            Thread.sleep(10)
        }
    }

    /** The value at a database path, read through the stand-in's public API. */
    fun read(path: String): Any? {
        var value: Any? = null
        var done = false
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { value = dataSnapshot.value; done = true }
            override fun onCancelled(databaseError: DatabaseError) { done = true }
        })
        while (!done) idle()
        return value
    }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    /** Texts of the visible TextViews (buttons included) under a view. */
    fun texts(view: View = activity.window.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    fun <T : View> view(id: Int, root: View = top.view!!): T = root.findViewById<T>(id)!!

    fun click(id: Int, root: View = top.view!!) {
        view<View>(id, root).performClick()
        idle()
    }
}
