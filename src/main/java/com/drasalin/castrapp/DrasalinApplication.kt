/*
 * Application entry point that, at process start, stores the device's ANDROID_ID in the companion,
 * turns off Logger output, gives ColorUtil the size of the user color array and enables Firebase
 * disk persistence.
 */
package com.drasalin.castrapp

import android.provider.Settings
import android.support.multidex.MultiDexApplication
import com.bluelinelabs.conductor.Router
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.logger.LogLevel
import com.orhanobut.logger.Logger
import com.squareup.leakcanary.RefWatcher

class DrasalinApplication : MultiDexApplication() {

    companion object {
        var refWatcher: RefWatcher? = null
        var deviceId: String? = null
        var appRouter: Router? = null
    }

    override fun onCreate() {
        super.onCreate()

        Companion.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        Logger.init()
                .logLevel(LogLevel.NONE)

        val colors = resources.obtainTypedArray(R.array.user_colors)
        ColorUtil.setColorLength(colors.length())
        colors.recycle()

        // Persistence has to be switched on before any other use of the database instance, which
        // is why it is done here at startup.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    }
}
