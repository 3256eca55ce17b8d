/*
 * Checks the forced-update screen. Each test writes minVersionCode before launch() because
 * MainActivity reads it only once, in onCreate.
 */
package com.drasalin.castrapp

import com.drasalin.castrapp.ui.containers.depecation.DeprecationController
import com.drasalin.castrapp.ui.containers.home.HomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Forced update: an app older than app/info/minVersionCode shows DeprecationController. */
class DeprecationTest : AppTestCase() {

    @Test
    fun anOutdatedAppShowsTheUpdateScreenWhoseButtonsOpenTheStoreOrGoBack() {
        // One above the build's version code, so the strict less-than in checkMinVersion holds.
        write("app/info/minVersionCode", (BuildConfig.VERSION_CODE + 1).toLong())
        launch()
        waitUntil("update screen") { top is DeprecationController && top.view != null }
        // A rotation keeps the one update screen.
        recreate()
        waitUntil("update screen restored") { top is DeprecationController && top.view != null }
        idle()
        // Exactly one: the recreated activity reads the value again, and its backstack check must
        // not push a second screen.
        assertEquals(1, router.backstack.count { it.controller() is DeprecationController })

        click(R.id.controller_deprecation_update_button)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.drasalin.castrapp", store.dataString)

        click(R.id.controller_deprecation_later_button)
        waitUntil("back home") { top is HomeController }
    }

    @Test
    fun anUpToDateAppStaysOnTheHomeScreen() {
        // Equal to the build's version code is not older, so no update screen is pushed.
        write("app/info/minVersionCode", BuildConfig.VERSION_CODE.toLong())
        launch()
        waitUntil("home screen") { top is HomeController && top.view != null }
        idle()
        // Only HomeController, the root, is on the backstack.
        assertTrue(router.backstackSize == 1)
    }
}
