/*
 * Wraps Firebase Authentication and Realtime Database calls in RxJava types so the app can follow
 * the signed-in user and push token. start registers an auth-state listener and an ID-token
 * listener, then signs in anonymously when nobody is signed in. On each signed-in state the auth
 * listener writes the push token and device entry, subscribes topics, makes sure a profile exists,
 * and then pushes an AuthUser into a BehaviorRelay. The token listener feeds a second relay, and
 * both relays are exposed as Flowables. The other methods wrap one Firebase task each in a Single
 * or Completable that finishes from the task's callbacks.
 */
package com.drasalin.castrapp.data.auth

import android.os.Build
import com.drasalin.castrapp.DrasalinApplication
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.NameUtil
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.user.FirebaseUserSettingsApi
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.error.DrasalinInvalidAuthException
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.crash.FirebaseCrash
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.jakewharton.rxrelay2.BehaviorRelay
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableObserver
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.Unit

object FirebaseAuthApi {

    /**
     * Guards start and stop so the two listeners are added once per start and removed once per
     * stop; repeated calls in the same state do nothing.
     */
    private var isStarted = false

    /**
     * Replays the latest AuthUser to new subscribers. It is fed by the auth listener after the
     * profile check and by registerAccount. A signed-out state is never emitted, so subscribers
     * keep the last user until a new sign-in arrives.
     */
    private val mRelay = BehaviorRelay.create<AuthUser>()

    /**
     * Holds the latest ID token for replay; an empty string is pushed whenever fetching the token
     * fails or returns null.
     */
    private val mTokenRelay = BehaviorRelay.create<String>() // empty if no token


    /**
     * Firebase calls this once on registration and again on each sign-in or sign-out; the single
     * when branch means a null user produces no side effects and no emission.
     */
    private val mAuthListener = FirebaseAuth.AuthStateListener { auth: FirebaseAuth ->
        val user = auth.currentUser
        when {
            user != null -> {

                // Computed before the async profile lookup so that both emission paths below
                // report the same provider, including the email-verified flag at this moment.
                val provider =  if (user.isAnonymous) {
                    AuthProvider.Anonymous
                } else {
                    AuthProvider.EmailPassword(
                            emailVerified = user.isEmailVerified)
                }

                // Set Token for push messages
                FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.USERS.TOKENS}/${user.uid}")
                        .setValue(FirebaseInstanceId.getInstance().getToken())

                // Register device
                if (DrasalinApplication.deviceId != null) {
                    // Stored as "android/" plus the release string, so a device on release 9 is
                    // written as "android/9"; setDeviceId writes the same format.
                    val android_version = Build.VERSION.RELEASE
                    FirebaseDatabase.getInstance()
                            .getReference("/${DbRefs.USERS.DEVICES}/${user.uid}/${DrasalinApplication.deviceId}")
                            .setValue("android/" + android_version)
                }

                // Subscribe all topics
                FirebaseUserSettingsApi.subscribeAllUserTopics(user.uid)
                        .subscribeWith(object : CompletableObserver{

                            // Kept only so the subscription can be disposed once topic
                            // subscription ends; an error is dropped here without logging.
                            private var disp: Disposable? = null

                            override fun onComplete() {
                                disp?.dispose()
                                disp = null
                            }

                            override fun onSubscribe(d: Disposable) {
                                disp = d
                            }

                            override fun onError(e: Throwable) {
                                disp?.dispose()
                                disp = null
                            }

                        })

                // Create Profile if not existing
                FirebaseDatabase.getInstance().getReference(DbRefs.USERS.PROFILES + "/" + user.uid)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            // A cancelled read only logs, so no AuthUser is emitted for this
                            // sign-in.
                            override fun onCancelled(databaseError: DatabaseError) {
                                Logger.e(databaseError.toException(), "DatabaseError")
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {

                                // A missing profile gets a random name and colour index. The user
                                // is emitted only after that write succeeds, so downstream code
                                // sees a user only once a profile exists; a failed write emits
                                // nothing.
                                if (!dataSnapshot.exists()) {
                                    // Create a new profile
                                    val childUpdates = hashMapOf<String, Any>("/${DbRefs.USERS.PROFILES}/${user.uid}" to UserProfileDTO(NameUtil.getRandomName(), ColorUtil.getRandomColorIndex()))
                                    // The map key is a full path, so updateChildren on the root
                                    // writes the profile at that path.
                                    FirebaseDatabase.getInstance().reference.updateChildren(childUpdates)
                                            .addOnCompleteListener { task ->
                                                if (task.isSuccessful) {
                                                    mRelay.accept(AuthUser(user.uid, provider))
                                                }
                                            }
                                } else {
                                    mRelay.accept(AuthUser(user.uid, provider))
                                }

                            }
                        })
            }
        }
    }

    /**
     * Firebase calls this on sign-in, sign-out and token refresh. getIdToken(false) reuses a
     * cached token unless it has expired. With no current user nothing is pushed, so the relay
     * keeps its previous token.
     */
    private val mTokenListener = FirebaseAuth.IdTokenListener { auth: FirebaseAuth ->
        val currentUser = auth.currentUser
        if (currentUser != null) {
            currentUser.getIdToken(false)?.addOnCompleteListener { task ->
                // The result can only be read from a successful task
                val idToken = if (task.isSuccessful) task.result.token else null
                // Any failure or null token becomes an empty string, so subscribers still get a
                // value instead of waiting.
                if (task.isSuccessful && idToken != null) {
                  mTokenRelay.accept(idToken)
                } else {
                    mTokenRelay.accept("")
                }

            }
        }
    }

    /**
     * Listeners are added before the anonymous sign-in so the resulting state change reaches
     * mAuthListener and an AuthUser is emitted. For an existing user, reload refreshes cached
     * fields such as the email-verified flag.
     */
    fun start() {
        if (!isStarted) {
            FirebaseAuth.getInstance().addAuthStateListener(mAuthListener)
            FirebaseAuth.getInstance().addIdTokenListener(mTokenListener)
            isStarted = true
            if (FirebaseAuth.getInstance().currentUser == null) {
                // User is signed out
                FirebaseAuth.getInstance().signInAnonymously()
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                Logger.e(task.exception,"New user could not sign in.")
                            } else {
                                Logger.i("New user signed in! " + task.result.user.uid)
                            }
                        }
            } else {
                // User is signed in

                // Reload the user to get the refreshed values.
               FirebaseAuth.getInstance().currentUser?.reload()
            }
        }
    }

    /**
     * Only detaches the listeners; both relays keep their last values for later subscribers.
     */
    fun stop() {
        if (isStarted) {
            FirebaseAuth.getInstance().removeAuthStateListener(mAuthListener)
            FirebaseAuth.getInstance().removeIdTokenListener(mTokenListener)
            isStarted = false
        }
    }


    /**
     * LATEST keeps only the newest user when a subscriber lags, and distinctUntilChanged drops
     * consecutive equal values, such as a repeated state callback for the same user.
     */
    val currentAuthUser: Flowable<AuthUser> get() {
        return mRelay.subscribeOn(Schedulers.io()).toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged()
    }

    val currentAuthToken: Flowable<String> get() {
        return mTokenRelay.subscribeOn(Schedulers.io()).toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged()
    }


    /**
     * Never signals onError. Success means no provider is registered for the address. A malformed
     * address maps to REGISTER_EMAIL_INVALID and any other failure maps to AUTH_UNKNOWN.
     */
    fun checkEmailAddress(email: String): Single<Result> {

        return Single.create { emitter: SingleEmitter<Result> ->

            FirebaseAuth.getInstance().fetchProvidersForEmail(email)
                    .addOnFailureListener { error: Exception ->
                        if (error is FirebaseAuthInvalidCredentialsException) {
                            emitter.onSuccess(Result.Failure(DrasalinError.REGISTER_EMAIL_INVALID))
                        } else {
                            emitter.onSuccess(Result.Failure(DrasalinError.AUTH_UNKNOWN))
                        }
                    }
                    .addOnSuccessListener { result ->
                        val providers = result.providers
                        // A null provider list is treated as empty, so it also counts as
                        // available.
                        if (providers?.isEmpty() ?: true) {
                            emitter.onSuccess(Result.Success(Unit))
                        } else {
                            emitter.onSuccess(Result.Failure(DrasalinError.REGISTER_EMAIL_UNAVAILABLE))
                        }
                    }

        }

    }

    /**
     * Links an email credential to the current user, usually the anonymous one, so the uid and its
     * profile stay the same. The relay is updated before the Single succeeds, with the email
     * marked unverified.
     */
    fun registerAccount(email: String, password: String): Single<AuthUser> {

        return Single.create { emitter: SingleEmitter<AuthUser> ->
            // Link user with the given email and password
            val credentials = EmailAuthProvider.getCredential(email, password)

            // linkWithCredential returns a non-null task, so the elvis branch runs only when there
            // is no current user.
            FirebaseAuth.getInstance().currentUser?.linkWithCredential(credentials)?.addOnCompleteListener { task: Task<AuthResult> ->
                if (!task.isSuccessful) {
                    emitter.onError(task.exception)
                } else {
                    val userId = FirebaseAuth.getInstance().currentUser?.uid

                    if (userId != null) {
                        mRelay.accept(AuthUser(userId, AuthProvider.EmailPassword(false)))
                        emitter.onSuccess(AuthUser(userId, AuthProvider.EmailPassword(false)))
                    } else {
                        emitter.onError(DrasalinInvalidAuthException())
                    }
                }
            } ?: emitter.onError(DrasalinInvalidAuthException())

        }

    }


    /**
     * Signs straight back in anonymously so the app always has some user, and completes whether or
     * not that sign-in succeeded.
     */
    fun signOut(): Completable {
        return Completable.create { emitter: CompletableEmitter ->
            FirebaseCrash.log("User is signing out")
            FirebaseAuth.getInstance().signOut()


            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener { emitter.onComplete() }


        }
    }


    /**
     * Only reports the task outcome; the new user reaches mRelay through the auth listener.
     */
    fun signInUserWithPassword(email: String, password: String): Completable {
        return Completable.create { emitter: CompletableEmitter ->

            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnFailureListener { error -> emitter.onError(error) }
                    .addOnSuccessListener { emitter.onComplete() }
        }

    }

    /**
     * Completes on any outcome of the write, so a failed write is not reported to the subscriber.
     */
    fun setDeviceId(userId: String, deviceId: String): Completable{

      return Completable.create { emitter: CompletableEmitter ->
          val androidVersion = Build.VERSION.RELEASE
          FirebaseDatabase.getInstance()
                  .getReference("/${DbRefs.USERS.DEVICES}/$userId/$deviceId")
                  .setValue("android/" + androidVersion).addOnCompleteListener { emitter.onComplete() }
      }

    }


    /**
     * Overwrites the stored token and completes whether or not the write succeeded.
     */
    fun setToken(userId: String, token: String): Completable{

        return Completable.create { emitter: CompletableEmitter ->
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.TOKENS}/" + userId).setValue(token).addOnCompleteListener { emitter.onComplete() }
        }

    }


    /**
     * This log line runs when the method is called, not when the Completable is subscribed.
     */
    fun removeToken(userId: String): Completable {

        Logger.i("Remove token")
        return Completable.create { emitter: CompletableEmitter ->
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.TOKENS}/$userId").removeValue().addOnCompleteListener{
                Logger.i("rem token complete")
                emitter.onComplete()
            }
        }
    }

    /**
     * Marks the user online, cancels any earlier onDisconnect, and registers a new one that writes
     * false after the cancel finishes. Success is emitted right away, without waiting for these
     * writes.
     */
    fun setOnline(userId: String): Single<Unit>{

        return Single.create { emitter: SingleEmitter<Unit> ->
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.STATUS}/$userId/online").setValue(true)

            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.STATUS}/$userId/online").onDisconnect().cancel()
                    .addOnCompleteListener {
                        FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.STATUS}/$userId/online").onDisconnect().setValue(false)
                    }

            emitter.onSuccess(Unit)
        }
    }


    /**
     * Writes false and cancels the pending disconnect handler set by setOnline; success is emitted
     * before either write finishes.
     */
    fun setOffline(userId: String): Single<Unit>{

      return   Single.create { emitter: SingleEmitter<Unit> ->
          FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.STATUS}/$userId/online").setValue(false)
          FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.STATUS}/$userId/online").onDisconnect().cancel()
          emitter.onSuccess(Unit)
      }

    }


    /**
     * Errors from Firebase, such as an unknown address, go to onError.
     */
    fun sendPasswordResetEmail(email: String): Completable{

        return Completable.create { emitter: CompletableEmitter ->
            FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                    .addOnFailureListener { error -> emitter.onError(error) }
                    .addOnSuccessListener { emitter.onComplete() }
        }
    }


}
