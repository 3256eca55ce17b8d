/*
 * Checks whether the GPS or network location provider is on. If neither is, it shows a dialog
 * whose positive button opens the system location settings screen.
 */
package com.drasalin.castrapp.commons.utils

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

import com.drasalin.castrapp.R

object DeviceUtil {

    fun locationServicesEnabledPopup(context: Context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager
        // Both flags start false, so a provider whose check throws counts as disabled.
        var gps_enabled = false
        var network_enabled = false
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }
        // The dialog appears only when both providers are off, so one enabled provider is enough
        // to skip it.
        if (!gps_enabled && !network_enabled) {
            // notify user
            val locationDialog = AlertDialog.Builder(context)
            locationDialog.setMessage(context.resources.getString(R.string.discovery_activate_geolocation))
            locationDialog.setPositiveButton(context.resources.getString(R.string.permission_allow)
            ) { paramDialogInterface, paramInt ->
                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                context.startActivity(locationIntent)
            }
            // The negative button's listener does nothing, so pressing it only closes the dialog.
            locationDialog.setNegativeButton(context.getString(R.string.permission_deny)
            ) { paramDialogInterface, paramInt -> }
            locationDialog.show()
        }
    }

}
