/*
 * Drives the "around me" flow from start to end. A tap asks for fine location, granting it starts
 * LocationService, and a single fix handed to that service makes the app pick the closest seeded
 * chatroom. A later tap then opens that chatroom in MessagingController. Steps must follow this
 * order: the permission result is needed before the service intent exists, and the chatrooms are
 * seeded before the fix arrives.
 */
package com.drasalin.castrapp.notifications

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.data.location.LocationService
import com.drasalin.castrapp.domain.chatroom.ChatroomInteractor
import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.geofire.GeoLocation
import com.drasalin.castrapp.geofire.core.GeoHash
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NearestChatroomTest : AppTestCase() {

    private val paris = LatLng(48.8566, 2.3522)

    /**
     * Each entry holds a geohash string under "g", [lat, lng] under "l", and 1 under "c", under
     * chatrooms/geohash/available.
     */
    private fun seedChatroom(key: String, lat: Double, lng: Double) =
        write("chatrooms/geohash/available/$key", mapOf("g" to GeoHash(GeoLocation(lat, lng)).geoHashString, "l" to listOf(lat, lng), "c" to 1L))

    @Test
    fun aLocationFixOffersTheNearestChatroomWhichOpensAsAChatroom() {
        // The session's chatroom is kept for the process's life; this test is a new session.
        ChatroomInteractor::class.java.getDeclaredField("mChatroomIdForSession").apply { isAccessible = true }.set(ChatroomInteractor, null)
        launch()
        waitUntil("home") { top is HomeController && top.view != null }
        // "Around me" asks for the location; once the user allows it, LocationService is started.
        click(R.id.controller_discovery_btn_around_me)
        // The shadow records the permission request, so the test can answer it with the same
        // request code, as the system would.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(LocationService::class.java.name, start.component!!.className)
        // Relative to the fix at 48.8566, 2.3522, "near" is about 0.0014° north and 0.0008° east,
        // while "further" is about 0.0084° and 0.0078° away, so "near" must win.
        seedChatroom("near", 48.8580, 2.3530)
        seedChatroom("further", 48.8650, 2.3600)

        // The device's one fix, as the fused provider hands it to the started service.
        val service = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1).get()
        service.onLocationChanged(Location("fused").apply { latitude = paris.lat; longitude = paris.lng })
        // After its one fix, the service is expected to stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Once the nearest chatroom is found, the next tap opens it.
        waitUntil("chatroom opened") { click(R.id.controller_discovery_btn_around_me); top is MessagingController }
        // The chatroom screen is recognised by its "Autour de moi" label.
        waitUntil("chatroom shown") { texts().contains("Autour de moi") }
        assertEquals(MessagingContext.Chatroom("near"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }
}
