/*
 * Failure callback that logs the exception from the feed removal in RemoveFeedInvite and swallows
 * it.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnFailureListener
import com.orhanobut.logger.Logger

internal object RemoveInviteFromFeedFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Logger.e(exception, "Cannot remove invite from feed")
    }
}
