/*
 * Failure listener for the main-feed warn removal in RemoveWarnItemFromFeedSource; it only logs
 * the exception.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnFailureListener
import com.orhanobut.logger.Logger

object RemoveWarnItemFeedFailureLogger : OnFailureListener {

    override fun onFailure(it: Exception) {
        Logger.e(it, "Cannot remove warn item from feed")
    }
}
