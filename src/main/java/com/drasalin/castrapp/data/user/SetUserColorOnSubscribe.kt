/*
 * Sets the color field of a user's profile and waits for the database to confirm before emitting,
 * so callers see failures.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.logger.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class SetUserColorOnSubscribe(
    private val userId: String,
    private val color: Int
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        val database = FirebaseDatabase.getInstance().reference
        database.child(DbRefs.USERS.PROFILES)
            .child(userId)
            .child("color")
            .setValue(color)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onSuccess(Unit)
                } else {
                    Logger.e("Change color error ${task.exception}")
                    // A rejected write is logged and passed on as the Single's error, with the
                    // task's exception as the cause.
                    emitter.onError(task.exception)
                }
            }
    }

}
