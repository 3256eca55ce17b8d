package com.drasalin.castrapp.notifications

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.data.chatroom.FirebaseChatroomApi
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

    private fun seedChatroom(key: String, lat: Double, lng: Double) =
        write("chatrooms/geohash/available/$key", mapOf("g" to GeoHash(GeoLocation(lat, lng)).geoHashString, "l" to listOf(lat, lng), "c" to 1L))

    private fun nearest(): String {
        var found: String? = null
        FirebaseChatroomApi.getNearestChatroom(paris) {}.subscribe { id -> found = id }
        waitUntil("a chatroom") { found != null }
        return found!!
    }

    @Test
    fun aLocationFixOffersTheNearestChatroomWhichOpensAsAChatroom() {
        // The session's chatroom is kept for the process's life; this test is a new session.
        ChatroomInteractor::class.java.getDeclaredField("mChatroomIdForSession").apply { isAccessible = true }.set(ChatroomInteractor, null)
        launch()
        waitUntil("home") { top is HomeController && top.view != null }
        // The app asks for the location; once the user allows it, LocationService is started.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(LocationService::class.java.name, start.component!!.className)
        seedChatroom("near", 48.8580, 2.3530)
        seedChatroom("further", 48.8650, 2.3600)

        // The device's one fix, as the fused provider hands it to the started service.
        val service = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1).get()
        service.onLocationChanged(Location("fused").apply { latitude = paris.lat; longitude = paris.lng })
        assertTrue(shadowOf(service).isStoppedBySelf)

        waitUntil("around me button") { view<View>(R.id.controller_discovery_btn_around_me).visibility == View.VISIBLE }
        click(R.id.controller_discovery_btn_around_me)
        waitUntil("chatroom opened") { top is MessagingController && texts().contains("Autour de moi") }
        assertEquals(MessagingContext.Chatroom("near"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
    }

    @Test
    fun theNearestIsSearchedFromOneKilometreToAThousandThenTheFirstIsTakenOrOneIsCreated() {
        seedChatroom("a-500m", 48.8611, 2.3522)
        seedChatroom("b-170m", 48.8581, 2.3522)
        seedChatroom("c-390km", 45.7640, 4.8357)
        assertEquals("b-170m", nearest())

        write("chatrooms/geohash/available", null)
        seedChatroom("a-660km", 43.2965, 5.3698)
        seedChatroom("z-390km", 45.7640, 4.8357)
        assertEquals("z-390km", nearest())

        write("chatrooms/geohash/available", null)
        seedChatroom("z-5800km", 40.7128, -74.0060)
        assertEquals("z-5800km", nearest())

        write("chatrooms/geohash/available", null)
        val created = nearest()
        assertEquals(mapOf("lat" to paris.lat, "lng" to paris.lng), read("chatrooms/all/$created/coords"))
        val available = read("chatrooms/geohash/available/$created") as Map<*, *>
        assertEquals(GeoHash(GeoLocation(paris.lat, paris.lng)).geoHashString, available["g"])
        assertEquals(listOf(paris.lat, paris.lng), available["l"])
    }
}
