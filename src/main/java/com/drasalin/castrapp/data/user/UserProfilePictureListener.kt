/*
 * Looks up a profile picture once and wraps the outcome in a Result instead of failing the Single.
 * Success holds the mapped Media, while cancellation and missing data each become a Failure with
 * its own DrasalinError code, so callers can tell the two cases apart.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter

class UserProfilePictureListener(private val emitter: SingleEmitter<Result>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        // After logging, a cancelled read maps to FIREBASE_DATABASE_ERROR and never reaches the
        // Single as an error.
        emitter.onSuccess(Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR))
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // getValue yields null when the picture node does not exist, and that selects the
        // FIREBASE_DATA_NOT_FOUND branch below.
        val profilePic = dataSnapshot.getValue(Media::class.java)
        if (profilePic != null) {
            emitter.onSuccess(Result.Success(profilePic))
        } else {
            emitter.onSuccess(Result.Failure(DrasalinError.FIREBASE_DATA_NOT_FOUND))
        }
    }
}
