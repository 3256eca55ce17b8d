/*
 * Watches a database value and reports it as a Result, treating a string value as the creator uid.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.DataSnapshot
import io.reactivex.BackpressureStrategy

class ChannelCreatorWatcher internal constructor(strategy: BackpressureStrategy) : FirebaseRefValueWatcher<Result>(strategy) {
    override fun getValue(dataSnapshot: DataSnapshot): Result {
        // Only a String counts as loaded. An absent or non-string value keeps the result at
        // InProgress rather than turning it into a failure.
        if (dataSnapshot.value is String) {
            val creatorUid = dataSnapshot.value as String
            return Result.Success(creatorUid)
        }

        // return default value
        return Result.InProgress
    }
}
