/*
 * Shared failure callback that logs the exception from the favorites-feed removal in
 * RemoveBanItemFromFeed and swallows it.
 */
package com.drasalin.castrapp.data.channel

import com.google.android.gms.tasks.OnFailureListener
import com.orhanobut.logger.Logger

internal object RemoveBanFromFavoritesFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Logger.e(exception, "Cannot remove ban item from feed")
    }
}
