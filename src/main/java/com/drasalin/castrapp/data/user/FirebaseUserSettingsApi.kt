/*
 * Keeps a user's notification preferences and push-topic registrations in Firebase Realtime
 * Database, and mirrors the topic registrations into Firebase Cloud Messaging subscriptions.
 * Notification settings sit under a per-user path with one child per setting, keyed by the
 * lowercased enum name. A fixed map of value watchers turns each child into a boolean stream, and
 * these streams are merged into one stream of (setting, value) pairs. Topic registrations are
 * stored as true-valued children under a second per-user path, which the subscribe-all and
 * unsubscribe-all methods read once and replay against messaging. The watchers are held by this
 * singleton and reused across calls, and clear calls clear on every one of them.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.drasalin.castrapp.domain.model.notification.DrasalinNotificationSettings
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable

object FirebaseUserSettingsApi {


    // Missing or non-boolean values fall back to the setting's default
    private val notifWatcherMap: Map<DrasalinNotificationSettings, FirebaseRefValueWatcher<Boolean>> = mapOf(
            DrasalinNotificationSettings.DISABLED to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                // DISABLED is the only setting whose fallback is false; every other entry falls
                // back to true. So an absent node reads as DISABLED=false and ALLOW_ONLINE=true,
                // and a stored string "true" also reads as DISABLED=false, because the safe cast
                // yields null.
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: false
                }
            },
            DrasalinNotificationSettings.ALLOW_ONLINE to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.CHANNEL_ACTIVITY to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.CHANNEL_BAN to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.CHANNEL_INVITE to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.CHANNEL_QUOTED to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.CHANNEL_WARN to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.MESSAGE_LOVED to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            },
            DrasalinNotificationSettings.PRIVATE_MESSAGE to object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
                override fun getValue(dataSnapshot: DataSnapshot): Boolean {
                    return dataSnapshot.value as? Boolean ?: true
                }
            }
    )


    /**
     * The write only starts when the Completable is subscribed. It then completes as soon as
     * setValue has been called, not when the database confirms the write.
     */
    fun updateUserNotification(userId: String, notifSetting: DrasalinNotificationSettings, value: Boolean): Completable{
        return Completable.create { emitter: CompletableEmitter ->
            val ref = notifSetting.name.toLowerCase()
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.SETTINGS.NOTIFICATIONS}/$userId/$ref").setValue(value)
            emitter.onComplete()
        }
    }

    /**
     * Builds one Flowable per map entry (nine in all), each tagged with its setting, so a consumer
     * can tell which child changed.
     */
    fun watchUserNotifications(userId: String): Flowable<Pair<DrasalinNotificationSettings, Boolean>>{
        val baseRef = "/${DbRefs.USERS.SETTINGS.NOTIFICATIONS}/$userId"
        val allObs: MutableList<Flowable<Pair<DrasalinNotificationSettings, Boolean>>> = mutableListOf()
        for(notifWatcher in notifWatcherMap){
            allObs.add(notifWatcher.value.watch("$baseRef/${notifWatcher.key.name.toLowerCase()}").map { Pair(notifWatcher.key, it) })
        }
        // merge subscribes to all nine sources at once and passes on their values in the order
        // they arrive. Under standard RxJava rules, an error from any one source ends the merged
        // stream.
        return Flowable.merge(allObs)
    }

    fun stopWatchingUserNotifications(){
        for(notifWatcher in notifWatcherMap){
            notifWatcher.value.clear()
        }
    }


    /**
     * Reads the registered-topics node once and subscribes messaging to each child key. It
     * completes after issuing the subscribe calls without waiting for their results; an empty or
     * missing node has no children, so it completes at once.
     */
    fun subscribeAllUserTopics(userId: String): Completable{
        return Completable.create { emitter: CompletableEmitter ->
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.SETTINGS.REGISTERED_TOPICS}/$userId")
                    .addListenerForSingleValueEvent(object : ValueEventListener{
                        override fun onCancelled(databaseError: DatabaseError) {
                            Logger.e(databaseError.toException(), "DatabaseError")
                            // tryOnError is used so that an error after the subscriber has
                            // disposed is dropped instead of going to the global RxJava error
                            // handler.
                            emitter.tryOnError(databaseError.toException())
                        }
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            dataSnapshot.children.forEach { child ->
                                FirebaseMessaging.getInstance().subscribeToTopic(child.key)
                            }
                            emitter.onComplete()
                        }
                    })
        }
    }

    /**
     * Mirrors subscribeAllUserTopics, reading the same node once but unsubscribing from each
     * stored topic; the stored registrations are left in place.
     */
    fun unsubscribeAllUserTopics(userId: String): Completable{
        return Completable.create { emitter: CompletableEmitter ->
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.SETTINGS.REGISTERED_TOPICS}/$userId")
                    .addListenerForSingleValueEvent(object : ValueEventListener{
                        override fun onCancelled(databaseError: DatabaseError) {
                            Logger.e(databaseError.toException(), "DatabaseError")
                            emitter.tryOnError(databaseError.toException())
                        }
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            dataSnapshot.children.forEach { child ->
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(child.key)
                            }
                            emitter.onComplete()
                        }
                    })
        }
    }

    /**
     * Unlike the create-based methods, this runs at call time rather than on subscription, and the
     * returned Completable is already complete. The stored true is what topicWatcher reads back.
     */
    fun registerUserTopic(userId: String, topic: String): Completable {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.SETTINGS.REGISTERED_TOPICS}/$userId/$topic").setValue(true)
        return Completable.complete()
    }

    /**
     * removeValue deletes the child rather than writing false, so watchUserTopic then sees a
     * missing node and falls back to false.
     */
    fun unregisterUserTopic(userId: String, topic: String): Completable {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.SETTINGS.REGISTERED_TOPICS}/$userId/$topic").removeValue()
        return Completable.complete()
    }

    /**
     * A single watcher is shared by every topic, so each watchUserTopic call goes through the same
     * instance whatever topic it names.
     */
    val topicWatcher: FirebaseRefValueWatcher<Boolean> = object: FirebaseRefValueWatcher<Boolean>(BackpressureStrategy.LATEST){
        override fun getValue(dataSnapshot: DataSnapshot): Boolean {
            return dataSnapshot.value as? Boolean ?: false
        }
    }
    fun watchUserTopic(userId: String, topic: String): Flowable<Boolean> {
        return topicWatcher.watch("/${DbRefs.USERS.SETTINGS.REGISTERED_TOPICS}/$userId/$topic")
    }
    fun stopWatchingUserTopic(){
        topicWatcher.clear()
    }

    /**
     * Calls clear on every notification watcher and on the topic watcher.
     */
    fun clear(){
        stopWatchingUserNotifications()
        stopWatchingUserTopic()
    }
}
