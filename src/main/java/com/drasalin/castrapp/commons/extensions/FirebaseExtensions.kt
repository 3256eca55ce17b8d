/*
 * Returns the value of a named child of a database snapshot, or the given default when that child
 * is absent.
 */
package com.drasalin.castrapp.commons.extensions

import com.google.firebase.database.DataSnapshot

private inline fun <reified T> DataSnapshot.parseChild(childName: String, defaultValue: T): T {
    return if (hasChild(childName)) {
        child(childName) as T
    } else {
        defaultValue
    }
}
