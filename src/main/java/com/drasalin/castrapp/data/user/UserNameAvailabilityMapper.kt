package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot

// The name is free when nobody uses it, or when the only user holding it is this user.
internal class UserNameAvailabilityMapper(private val userId: String) : (DataSnapshot) -> Boolean {
    override fun invoke(dataSnapshot: DataSnapshot): Boolean = if (dataSnapshot.childrenCount == 0L) {
        true
    } else if (dataSnapshot.childrenCount == 1L) {
        // With one holder, the name is free only if that holder's key is userId.
        dataSnapshot.hasChild(userId)
    } else {
        // Two or more holders means the name is taken, even if userId is one of them.
        false
    }
}
