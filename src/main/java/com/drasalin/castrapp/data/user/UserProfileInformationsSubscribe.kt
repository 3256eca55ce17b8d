/*
 * Reads the whole profile node of userId once under the profiles root and passes the snapshot to
 * UserProfileInformationsListener, which produces the Single's UserProfileDTO.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class UserProfileInformationsSubscribe(private val userId: String) : SingleOnSubscribe<UserProfileDTO> {

    override fun subscribe(emitter: SingleEmitter<UserProfileDTO>) {
        FirebaseDatabase.getInstance().getReference("/" + DbRefs.USERS.PROFILES + "/" + userId)
                .addListenerForSingleValueEvent(UserProfileInformationsListener(emitter))
    }
}
