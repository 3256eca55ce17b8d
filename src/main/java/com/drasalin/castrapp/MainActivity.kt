/*
 * Hosts the app's toolbar and Conductor router, starts the data APIs and opens the conversation a
 * notification points at. onCreate runs in a fixed order: it sets the layout and toolbar, starts
 * the APIs, attaches the router, sets up the per-user subscription, checks the minimum version,
 * opens any notification and may start the location service. The version check and the
 * notification both push controllers onto mRouter, so they must run after the router is attached.
 * Every subscription goes into mDisposables, which onDestroy clears before it stops the APIs.
 */
package com.drasalin.castrapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.commons.utils.PermissionUtil
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.api.DrasalinApi
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.connection.FirebaseConnectionStateApi
import com.drasalin.castrapp.data.location.LocationService
import com.drasalin.castrapp.data.upload.FirebaseUploadApi
import com.drasalin.castrapp.domain.castrbot.DrasalinBotInteractor
import com.drasalin.castrapp.domain.chat.ChatInteractor
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.news.NewsInteractor
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.components.toolbar.DrasalinToolbar
import com.drasalin.castrapp.ui.containers.depecation.DeprecationController
import com.drasalin.castrapp.ui.containers.home.HomeController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.orhanobut.logger.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The app's shell: the toolbar every controller reaches through ToolbarProvider, and the router
 * whose root is HomeController. It starts the data layer and opens the conversation a
 * notification points at.
 */
class MainActivity : AppCompatActivity(), ToolbarProvider {

    /**
     * Assigned right after setContentView and before the router is attached, so controllers the
     * router restores can already reach it.
     */
    override lateinit var toolbar: DrasalinToolbar
    private lateinit var mRouter: Router
    /**
     * Holds every subscription this activity makes, including the ones added inside the uid
     * subscriber; clear() disposes them and leaves the container usable.
     */
    private val mDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.activity_main_toolbar) as DrasalinToolbar

        // Started in this order and stopped in reverse order in onDestroy.
        FirebaseAuthApi.start()
        FirebaseConnectionStateApi.start()
        DrasalinApi.start()
        FirebaseUploadApi.start()
        DrasalinBotInteractor.init(this)

        // Passing savedInstanceState restores the previous backstack after a rotation, which is
        // why HomeController is set as root only when none was restored.
        mRouter = Conductor.attachRouter(this, findViewById(R.id.activity_main_container) as ViewGroup, savedInstanceState)
        // Published globally so code outside this activity, the tests included, can push onto the
        // same router.
        DrasalinApplication.appRouter = mRouter
        if (!mRouter.hasRootController()) {
            mRouter.setRoot(RouterTransaction.with(HomeController()))
        }

        // Once per signed-in user: online status, push token, device id and the latest news.
        mDisposables.add(FirebaseAuthApi.currentAuthUser
            .map { it.uid }
            .distinctUntilChanged()
            .subscribe { uid ->
                mDisposables.add(UserInteractor.setStatus(true).subscribe({}, { Logger.e(it, "status") }))
                // A null token skips the update, and distinctUntilChanged means it is not retried
                // until a different uid arrives.
                FirebaseInstanceId.getInstance().token?.let {
                    mDisposables.add(UserInteractor.updateToken(it).subscribe({}, { Logger.e(it, "token") }))
                }
                DrasalinApplication.deviceId?.let {
                    mDisposables.add(UserInteractor.updateDeviceId(it).subscribe({}, { Logger.e(it, "device") }))
                }
                mDisposables.add(NewsInteractor.updateLatestNews(uid).subscribe({}, { Logger.e(it, "news") }))
            })

        checkMinVersion()
        // Only on a fresh start: after a recreate the intent is unchanged and the restored
        // backstack already holds whatever it opened.
        if (savedInstanceState == null) {
            openNotification(intent)
        }
        // One location fix for the nearest "around me" chatroom if the user allowed it (Discovery asks).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(Intent(this, LocationService::class.java))
        }
    }

    /**
     * Reached when a notification is tapped while this activity already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openNotification(intent)
    }

    /**
     * An app older than app/info/minVersionCode shows DeprecationController over the home screen.
     */
    private fun checkMinVersion() {
        // A single read, not a standing listener, so a new minimum set during the session takes
        // effect only on a later onCreate.
        FirebaseDatabase.getInstance().getReference(DbRefs.APP.INFO.minVersionCode)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing or non-numeric value returns without any screen. For example, a
                    // stored 15 becomes 15, so a build with version code 14 goes on to the check
                    // below.
                    val minVersionCode = (dataSnapshot.value as? Number)?.toInt() ?: return
                    // Strictly older only, so an equal version code stays home; the backstack
                    // check stops a second update screen when a recreated activity reads the value
                    // again.
                    if (BuildConfig.VERSION_CODE < minVersionCode && mRouter.backstack.none { it.controller() is DeprecationController }) {
                        mRouter.pushController(RouterTransaction.with(DeprecationController()))
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Logger.e(databaseError.toException(), "DatabaseError")
                }
            })
    }

    /**
     * Opens the chat or channel of a notification built by DrasalinFirebaseMessagingService.
     */
    private fun openNotification(intent: Intent?) {
        // Intents without a type, such as a normal launch, open nothing.
        val type = intent?.getStringExtra(Constants.Notification.KEY_TYPE) ?: return
        if (type == Constants.Notification.TYPE_PRIVATE_MESSAGE) {
            val emitterId = intent.getStringExtra(Constants.Notification.KEY_MESSAGE_EMITTER) ?: return
            // The chat id comes asynchronously, so the result is moved to the main thread before
            // pushing a controller.
            mDisposables.add(ChatInteractor.getChatIdWith(emitterId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ openConversation(MessagingContext.Chat(it, emitterId)) }, { Logger.e(it, "chat") }))
        } else {
            // Every type other than a private message is treated as a channel notification;
            // without a channel id nothing opens.
            intent.getStringExtra(Constants.Notification.KEY_CHANNEL_ID)?.let {
                openConversation(MessagingContext.Channel(it))
            }
        }
    }

    private fun openConversation(context: MessagingContext) {
        val bundle = Bundle()
        // MessagingController reads its context back from this key, and putting it in the bundle
        // lets it be restored along with the controller.
        bundle.putSerializable(MessagingController.KEY_CONTEXT, context)
        mRouter.pushController(RouterTransaction.with(MessagingController(bundle)))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull handles an empty result array (a cancelled request), which starts no
        // service.
        if (requestCode == PermissionUtil.PERMISSION_REQUEST_ACCESS_FINE_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startService(Intent(this, LocationService::class.java))
        }
        // PermissionUtil asks through the activity, so the result goes on to the screen on top.
        mRouter.backstack.lastOrNull()?.controller()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The router pops its top controller first; the activity itself handles back only when the
        // router has nothing left to pop.
        if (!mRouter.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        mDisposables.clear()
        // isFinishing is false on a configuration change, so a rotation leaves the APIs running
        // and only a real exit stops them.
        if (isFinishing) {
            FirebaseUploadApi.stop()
            DrasalinApi.stop()
            FirebaseConnectionStateApi.stop()
            FirebaseAuthApi.stop()
        }
        super.onDestroy()
    }
}
