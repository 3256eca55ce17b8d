package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot

/**
 * Username availability mapper; always returns "false"
 * regardless of the snapshot content.
 */
internal object CheckUsernameAvailabilityWatcher : ((DataSnapshot) -> Boolean) {
    /**
     * The snapshot is ignored, so an empty node also yields false.
     */
    override fun invoke(dataSnapshot: DataSnapshot): Boolean = false
}
