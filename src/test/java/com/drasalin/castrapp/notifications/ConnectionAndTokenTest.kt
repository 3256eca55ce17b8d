package com.drasalin.castrapp.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.actions.openChannel
import com.drasalin.castrapp.data.notification.DrasalinFirebaseInstanceIdService
import com.drasalin.castrapp.ui.base.BaseController
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric

/** A screen that only records what BaseController tells it of the connection. */
class ConnectionScreen : BaseController() {
    val heard = ArrayList<Boolean>()
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View = FrameLayout(container.context)
    override fun onConnect() { heard.add(true) }
    override fun onDisconnect() { heard.add(false) }
}

class ConnectionAndTokenTest : AppTestCase() {

    @Test
    fun aRefreshedTokenIsStoredForTheUser() {
        launch()
        val old = read("users/tokens/${uid()}")
        FirebaseInstanceId.resetForTests()
        val service = Robolectric.setupService(DrasalinFirebaseInstanceIdService::class.java)
        // The service drops a token heard before the signed-in user (withLatestFrom), so the
        // host's refresh is repeated until the token is stored.
        waitUntil("token stored") { service.onTokenRefresh(); read("users/tokens/${uid()}") == FirebaseInstanceId.getInstance().token }
        assertNotEquals(old, read("users/tokens/${uid()}"))
    }

    @Test
    fun theConnectionStateReachesTheScreensAndALostConnectionLeavesTheChannel() {
        launch()
        openChannel()
        waitUntil("online") { read("channels/members/c1/${uid()}/online") == true }
        val screen = ConnectionScreen()
        router.pushController(RouterTransaction.with(screen))
        waitUntil("connected") { screen.heard == listOf(true) }

        FirebaseDatabase.getInstance().goOffline()
        waitUntil("disconnected") { screen.heard == listOf(true, false) }
        // The server's onDisconnect writes mark the member offline in the channel left open.
        assertEquals(false, read("channels/members/c1/${uid()}/online"))
        FirebaseDatabase.getInstance().goOnline()
        waitUntil("connected again") { screen.heard == listOf(true, false, true) }
    }
}
