/*
 * Renames a user in one multi-path update. It writes the profile name and, for users who are not
 * anonymous, a lowercased copy in the usernames index. The Single succeeds or fails with the
 * server's answer.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.logger.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * [SingleOnSubscribe] completed when name of user related to [auth]
 * is updated to [name]
 */
internal class SetUserNameOnSubscribe(
    private val name: String?,
    private val auth: AuthUser
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        val childUpdates = HashMap<String, Any?>()
        // A null name is written as null, which removes the name child from the profile.
        childUpdates["/${DbRefs.USERS.PROFILES}/${auth.uid}/name"] = name
        if (auth.provider != AuthProvider.Anonymous) {
            // A null name is not allowed here: the cast throws before any write is sent.
            childUpdates["/${DbRefs.USERS.USERNAMES}/${auth.uid}"] =
                (name as String).toLowerCase()
        }
        val databaseReference = FirebaseDatabase.getInstance().reference
        // Both paths go in a single update, so either both change or neither does.
        databaseReference.updateChildren(childUpdates)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        emitter.onSuccess(Unit)
                    } else {
                        Logger.e("Change name error ${task.exception}")
                        emitter.onError(task.exception)
                    }
                }
            })
    }

}
