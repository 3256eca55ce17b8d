/*
 * Turns a child snapshot into a pair of the child's key and the number stored under its "rank"
 * child, for use as a mapping function.
 */
package com.drasalin.castrapp.data.channel

import com.google.firebase.database.DataSnapshot

internal object RecentRankMapper : Function1<DataSnapshot, Pair<String, Double>> {
    override fun invoke(dataSnapshot: DataSnapshot): Pair<String, Double> {
        val recentDataSnapshot = dataSnapshot.child("rank")
        // Whole-number ranks arrive as Long and are widened to Double. A missing or non-numeric
        // rank, such as a string, yields (key, 1000.0).
        return when (recentDataSnapshot.value) {
            is Long -> dataSnapshot.key to (recentDataSnapshot.value as Long).toDouble()
            is Double -> dataSnapshot.key to (recentDataSnapshot.value as Double)
            // return default value
            else -> dataSnapshot.key to 1000.0
        }
    }
}
