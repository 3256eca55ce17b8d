/*
 * Checks Android runtime permissions and either runs the caller's action at once or asks for the
 * permission. When the system says an explanation is due, it first shows a dialog. Two maps,
 * filled once in init, link each supported permission to its request code and to the text shown in
 * that dialog. Both handleWithPermission overloads follow the same path.
 */
package com.drasalin.castrapp.commons.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat.requestPermissions
import android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController

object PermissionUtil {

    /**
     * Request codes passed to requestPermissions. The permission result reports the same number
     * back, so each permission needs a distinct code.
     */
    val PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 0
    val PERMISSION_REQUEST_WRITE_EXT_STORAGE = 1

    val permissionsRequestCodes = HashMap<String, Int>()
    val permissionsRationals = HashMap<String, Int>()

    /**
     * Only these two permissions have entries. For any other permission, handleWithPermission
     * requests nothing.
     */
    init {
        permissionsRequestCodes.put(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
        permissionsRequestCodes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_WRITE_EXT_STORAGE)
        permissionsRationals.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location)
        permissionsRationals.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage)
    }

    /**
     * Performs a callback if permission is granted. Request the permission if not.
     */
    fun handleWithPermission(activity: Activity, permission: String, callback: () -> Unit) {
        val permissionCheck = ContextCompat.checkSelfPermission(activity.applicationContext!!,
                permission)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(activity, permission)) {
                showRationaleForPermission(activity, permission)
            } else {
                // A permission missing from permissionsRequestCodes gives null here. The method
                // then returns without requesting the permission and without running the callback.
                val permRequest = permissionsRequestCodes[permission]
                if (permRequest != null) {
                    requestPermissions(activity, arrayOf(permission), permRequest)
                }
            }
        } else {
            // The callback runs only if the permission is already granted at call time. A grant
            // given later through the system prompt does not invoke it from here.
            callback()
        }
    }

    /**
     * Performs a callback if permission is granted. Request the permission if not.
     */
    fun handleWithPermission(controller: BaseController, permission: String, callback: () -> Unit) {
        // Each !! throws if the controller has no application context or no activity at this
        // point.
        val permissionCheck = ContextCompat.checkSelfPermission(controller.applicationContext!!,
                permission)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(controller.activity!!, permission)) {
                showRationaleForPermission(controller.activity!!, permission)
            } else {
                val permRequest = permissionsRequestCodes[permission]
                if (permRequest != null) {
                    requestPermissions(controller.activity!!, arrayOf(permission), permRequest)
                }
            }
        } else {
            callback()
        }
    }

    fun handlePermissionResult(){
    }

    private fun showRationaleForPermission(activity: Activity, permission: String) {
        // The cast throws for a permission that has no rationale entry, so only permissions
        // registered in init may reach this dialog.
        val msgId = permissionsRationals[permission] as Int
        AlertDialog.Builder(activity)
                .setMessage(msgId)
                .setPositiveButton(R.string.permission_allow) { dialog, wich ->
                    val permRequest = permissionsRequestCodes.get(permission)
                    // Allowing re-issues the same request with its stored code. Denying only
                    // closes the dialog, and the callback is not run.
                    if (permRequest != null) {
                        requestPermissions(activity, arrayOf(permission), permRequest)
                    }
                }
                .setNegativeButton(R.string.permission_deny) { dialog, wich ->
                    // Nothing
                }
                .show()
    }
}
