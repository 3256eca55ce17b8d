/*
 * Starts LocationService with an explicit intent whenever a broadcast reaches this receiver,
 * ignoring the incoming intent's content, so each delivery triggers a location fix attempt.
 */
package com.drasalin.castrapp.data.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocationAlarmReceiver : BroadcastReceiver() {
    companion object {
        val REQUEST_CODE = 1
    }

    // Starts the location service whenever the alarm fires
    override fun onReceive(context: Context, intent: Intent?) {
        val serviceIntent = Intent(context, LocationService::class.java)
        context.startService(serviceIntent)
    }
}
