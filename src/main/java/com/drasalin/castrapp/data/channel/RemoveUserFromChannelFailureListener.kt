/*
 * Failure callback that logs the exception when removing a user from a channel fails, and swallows
 * it.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnFailureListener
import com.orhanobut.logger.Logger

internal object RemoveUserFromChannelFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Logger.e(exception, "Cannot remove user from channel")
    }
}
