package com.drasalin.castrapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.view.ViewPager
import com.drasalin.castrapp.ui.containers.home.HomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File

/**
 * The start: MainActivity shows HomeController with the Discovery page of an anonymous user.
 * With -Dstart.screen=true it also prints the screen's visible texts (README's start command) and,
 * under native graphics (MainScreen), saves the screen as a PNG.
 */
open class MainActivityTest : AppTestCase() {

    @Test
    fun startShowsTheHomeScreenOnDiscovery() {
        launch()
        waitUntil("home screen") { top is HomeController && top.view != null }
        val pager = view<ViewPager>(R.id.controller_home_view_pager)
        assertEquals(1, pager.currentItem)
        assertEquals(3, pager.adapter!!.count)
        waitUntil("discovery tabs") { texts().containsAll(tabTexts()) }

        if (System.getProperty("start.screen") == "true") {
            println("Visible texts: " + texts().joinToString(" | "))
        }
        // The default graphics mode draws nothing, so only native graphics save the picture.
        if (System.getProperty("start.screen") == "true" && ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File("target/main-screen.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to " + file.absolutePath)
        }
        assertTrue(read("users/profiles/${uid()}") is Map<*, *>)
    }

    private fun tabTexts() = listOf(
        activity.getString(R.string.controller_discovery_content_tab_popular),
        activity.getString(R.string.controller_discovery_content_tab_actives),
        activity.getString(R.string.controller_discovery_content_tab_recent))
}
