/*
 * Streams one user's role in a channel as strings from the realtime database. Each subscription
 * attaches a value listener to the role path and records it in a map on FirebaseChannelApi, keyed
 * by that path, so a later subscription to the same path detaches it and the earlier stream stops
 * getting updates. A cancelled read emits USER_NONE and then completes the stream.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class WatchRoleOnSubscribe(private val channelId: String, private val userId: String) : FlowableOnSubscribe<String> {
    override fun subscribe(emitter: FlowableEmitter<String>) {
        // The same string is both the map key and the database path, so each path has at most one
        // listener in the map.
        val ref = "/${DbRefs.CHANNELS.ROLES}/$channelId/$userId"

        // Replace any listener already watching this role
        if (FirebaseChannelApi.mWatchRoleRefs.containsKey(ref)) {
            FirebaseDatabase.getInstance().getReference(ref).removeEventListener(FirebaseChannelApi.mWatchRoleRefs[ref])
        }

        val listener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                emitter.onNext(FirebaseChannelApi.USER_NONE)
                emitter.onComplete()
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var value: String? = null
                // A missing node, a number or a nested object all end up as USER_NONE; only a
                // string value is passed through.
                if (dataSnapshot.value is String) {
                    value = dataSnapshot.value as String?
                }
                emitter.onNext(value ?: FirebaseChannelApi.USER_NONE)
            }
        }

        FirebaseChannelApi.mWatchRoleRefs.put(ref, listener)

        FirebaseDatabase.getInstance().getReference(ref).addValueEventListener(listener)
    }
}
