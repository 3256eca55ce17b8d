/*
 * Wraps Firebase auth, user-profile, upload and invitation calls, plus a REST user API, into
 * RxJava streams for the UI. Most operations take one value from FirebaseAuthApi.currentAuthUser
 * with firstOrError, run a call keyed by that uid, and many turn errors into Result.Failure with a
 * DrasalinError code instead of passing the exception to subscribers. The signed-in user's profile
 * is built by merging three streams and folding each emission into an AuthUserProfile. Name
 * validation and registration emit Result.InProgress before their outcome. FirebaseUserApi keeps
 * username-availability and blocked-user watchers alive until the matching clear method is called.
 */
package com.drasalin.castrapp.domain.user

import android.util.Patterns

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.api.user.UserApi
import com.drasalin.castrapp.data.invitation.FirebaseInvitationApi
import com.drasalin.castrapp.data.upload.FirebaseUploadApi
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.data.user.FirebaseUserSettingsApi
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.data.user.UserStatsDTO
import com.drasalin.castrapp.domain.model.OngoingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.error.DrasalinInvalidAuthException
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.drasalin.castrapp.domain.model.user.AuthUserProfile
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.Locale

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Holds no fields of its own; each call builds a new stream, so callers own the subscription and
 * its disposal.
 */
object UserInteractor {

    fun getAuthUser(): Flowable<AuthUser> {
        return FirebaseAuthApi.currentAuthUser
    }

    /**
     * Profile data, stats and the auth user are all derived from currentAuthUser. scan seeded with
     * an empty AuthUserProfile emits that seed first, then one updated profile per change from any
     * source. For example, an AuthUser fills userId and provider, and a later UserProfileDTO adds
     * username, color and picture while keeping userId.
     */
    fun getAuthUserProfile(): Flowable<AuthUserProfile> {
        val userProfile = FirebaseAuthApi.currentAuthUser
            .map { it.uid }
            .flatMap { FirebaseUserApi.watchUserProfile(it) }
        val userStats = FirebaseAuthApi.currentAuthUser
            .map { it.uid }
            .flatMap { FirebaseUserApi.getUserProfileStats(it) }
        val currentAuthUser = FirebaseAuthApi.currentAuthUser

        // merge forwards items in arrival order, so early profiles may have only some fields
        // filled.
        return Flowable
            .merge(userProfile, userStats, currentAuthUser)
            .scan(AuthUserProfile()) { prev, change -> scanProfileFeatures(prev, change) }
    }

    fun getUserProfile(uid: String): Flowable<UserProfileDTO> {
        return FirebaseUserApi.getUserProfile(uid)
    }

    fun getUserName(uid: String): Single<String> {
        return FirebaseUserApi.getUserProfileName(uid)
    }

    fun getSingleUserProfile(uid: String): Single<UserProfileDTO> {
        return FirebaseUserApi.getSingleUserProfile(uid)
    }

    fun getUserStats(uid: String): Flowable<UserStatsDTO> {
        return FirebaseUserApi.getUserStats(uid)
    }

    /**
     * Only the first auth user is used, and the stream errors if none arrives. After the write
     * completes it echoes isOnline back; write errors are not converted to a Result.
     */
    fun setStatus(isOnline: Boolean): Single<Boolean> {
        return FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap {
                when (isOnline) {
                    true -> FirebaseAuthApi.setOnline(it.uid)
                    else -> FirebaseAuthApi.setOffline(it.uid)
                }
            }
            .map { isOnline }
    }

    /**
     * The local pattern check runs first, so a value such as "abc" fails with
     * REGISTER_EMAIL_INVALID and never reaches FirebaseAuthApi.
     */
    fun checkEmailAddress(email: String): Single<Result> {
        return when (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            false -> Single.just(Result.Failure(DrasalinError.REGISTER_EMAIL_INVALID))
            else -> FirebaseAuthApi.checkEmailAddress(email)
        }
    }

    fun validateName(name: String): Observable<Result> {
        // The checks and the availability query use the lowercased name, while the local Success
        // carries the name as given.
        val normalizedUsername = name.lowercase(Locale.getDefault())
        return Single
            .create<Result> {
                // The first matching branch wins, so a name that is too long and also holds bad
                // characters reports USER_NAME_TOO_LONG.
                when {
                    normalizedUsername.isEmpty() ->
                        it.onSuccess(Result.Failure(DrasalinError.USER_NAME_EMPTY))

                    normalizedUsername.length > Constants.User.NAME_MAX_LENGTH ->
                        it.onSuccess(Result.Failure(DrasalinError.USER_NAME_TOO_LONG))

                    !normalizedUsername.matches(
                        Regex(
                            Constants.User.USERNAME_REGEX_PATTERN,
                            RegexOption.IGNORE_CASE
                        )
                    ) -> it.onSuccess(Result.Failure(DrasalinError.USER_NAME_INVALID))

                    // Reached only after the regex check passes.
                    normalizedUsername.contains("\n") || normalizedUsername.contains("\t") ->
                        it.onSuccess(Result.Failure(DrasalinError.USER_NAME_INVALID))

                    else -> it.onSuccess(Result.Success(name))
                }
            }
            .toObservable()
            .flatMap { result ->
                if (result is Result.Failure) {
                    // A local failure is emitted alone, and the stream completes without querying
                    // availability.
                    Observable.just(result)
                } else {
                    // The local Success(name) is replaced here by the availability result, so
                    // subscribers see InProgress followed by either a Failure or Success(Unit).
                    // switchMap drops the previous lookup when the auth user changes, and a failed
                    // lookup becomes false, which reports USER_NAME_UNAVAILABLE.
                    FirebaseAuthApi.currentAuthUser
                        .switchMap { FirebaseUserApi
                            .checkUserNameAvailability(it.uid, normalizedUsername)
                            .onErrorReturn { false }
                            .map(this::mapAvailabilityResponse)
                        }
                        .toObservable()
                }
            }
            .startWith(Result.InProgress)
    }

    /**
     * Call when validateName streams are no longer needed.
     */
    fun clearValidateNameResources() {
        FirebaseUserApi.clearCheckUsernameAvailability()
    }

    /**
     * Converts the availability flag into a Result: true gives Success(Unit), false gives
     * USER_NAME_UNAVAILABLE.
     */
    private fun mapAvailabilityResponse(available: Boolean): Result {
        return when (available) {
            true -> Result.Success(Unit)
            else -> Result.Failure(DrasalinError.USER_NAME_UNAVAILABLE)
        }
    }

    /**
     * Creates the account, then writes newName for the returned user. Subscribers get InProgress
     * and then a single Success or Failure; the cast to Result lets onErrorReturn supply a
     * Failure.
     */
    fun registerEmailAccount(
        email: String,
        password: String,
        newName: String
    ): Flowable<Result> {
        return FirebaseAuthApi.registerAccount(email, password)
            .flatMap {
                FirebaseUserApi
                    .setUserName(it, newName)
                    .map { Result.Success(Unit) as Result }
            }
            .onErrorReturn {
                // FirebaseAuthWeakPasswordException is a subclass of
                // FirebaseAuthInvalidCredentialsException, so it must be checked first or weak
                // passwords would report AUTH_INVALID_CREDENTIALS.
                Result.Failure(
                    when (it) {
                        is DrasalinInvalidAuthException -> DrasalinError.AUTH_UNKNOWN
                        is FirebaseAuthWeakPasswordException -> DrasalinError.AUTH_WEAK_PASSWORD

                        is FirebaseAuthInvalidCredentialsException -> DrasalinError.AUTH_INVALID_CREDENTIALS
                        is FirebaseAuthUserCollisionException -> DrasalinError.AUTH_USER_COLLISION
                        is FirebaseAuthInvalidUserException -> DrasalinError.AUTH_INVALID_USER
                        is FirebaseAuthRecentLoginRequiredException -> DrasalinError.AUTH_RECENT_LOGIN_REQUIRED

                        else -> DrasalinError.AUTH_UNKNOWN
                    }
                )
            }
            .toFlowable()
            .startWith(Result.InProgress)
    }

    /**
     * Any error, including a missing auth user, becomes FIREBASE_DATABASE_ERROR; on success the
     * new name is returned.
     */
    fun updateAuthUserName(name: String): Single<Result> {
        return FirebaseAuthApi
            .currentAuthUser
            .firstOrError()
            .flatMap {
                // Anonymous users are written directly through FirebaseUserApi. Email/password
                // users go through UserApi.update with nulls for the fields left unchanged, and a
                // token lookup error becomes an empty token before the update is attempted.
                // Because the when is used as a value, these two branches cover every provider.
                when (it.provider) {
                    is AuthProvider.Anonymous -> {
                        FirebaseUserApi.setUserName(it, name)
                    }

                    is AuthProvider.EmailPassword -> {
                        FirebaseAuthApi.currentAuthToken
                            .firstOrError()
                            .onErrorReturn { "" }
                            .flatMap { token ->
                                UserApi.update(
                                    userToken = token,
                                    userId = it.uid,
                                    name = name,
                                    color = null,
                                    media = null
                                )
                            }
                    }
                }
            }
            .map { Result.Success(name) as Result }
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }
    }

    /**
     * Follows the same provider split as updateAuthUserName, sending only the color; on success
     * the color is returned.
     */
    fun setAuthUserColor(color: Int): Single<Result> {
        return FirebaseAuthApi
            .currentAuthUser
            .firstOrError()
            .flatMap {
                when (it.provider) {
                    is AuthProvider.Anonymous -> {
                        FirebaseUserApi.setUserColor(it.uid, color)
                    }

                    is AuthProvider.EmailPassword -> {
                        FirebaseAuthApi.currentAuthToken
                            .firstOrError()
                            .onErrorReturn { "" }
                            .flatMap { token ->
                                UserApi.update(
                                    userToken = token,
                                    userId = it.uid,
                                    name = null,
                                    color = color,
                                    media = null
                                )
                            }
                    }
                }
            }
            .map { Result.Success(color) as Result }
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }
    }

    /**
     * Upload progress items pass through unchanged. When an item reports Uploaded, the uploaded
     * media is sent to UserApi.update for the given uid, and that item is emitted only after the
     * update finishes. Errors are not converted.
     */
    fun updateProfilePicture(picture: Media, uid: String): Observable<OngoingData<Media>> {
        return FirebaseUploadApi.uploadMedia(
            ref = "/${DbRefs.USERS.PROFILES}/",
            id = uid,
            name = "profile",
            media = picture
        )
            .flatMapSingle { ongoingData ->
                val status = ongoingData.status
                // status is a local val, so it smart-casts to Uploaded and status.data can be
                // read.
                if (status is OngoingStatus.Uploaded) {
                  FirebaseAuthApi.currentAuthToken
                      .firstOrError()
                      .onErrorReturn { "" }
                      .flatMap { token ->
                          UserApi.update(
                              userToken = token,
                              userId = uid,
                              name = null,
                              color = null,
                              media = status.data
                          )
                      }
                      .map { ongoingData }
                } else {
                    Single.just(ongoingData)
                }
            }
            .toObservable()
    }

    /**
     * A pure fold step in which each change type updates its own fields and copies the rest from
     * prev. Unknown types return prev unchanged, and null stats become 0; for example, love null
     * with messages 5 gives love 0 and messages 5.
     */
    private fun scanProfileFeatures(prev: AuthUserProfile, change: Any): AuthUserProfile {
        var res = prev

        when (change) {
            is AuthUser -> {
                res = res.copy(
                  userId = change.uid,
                  provider = change.provider
                )
            }
            is UserProfileDTO -> {
                res = res.copy(
                  username = change.name,
                  color = change.color,
                  picture = change.picture
                )
            }
            is UserStatsDTO -> {
                res = res.copy(
                  love = change.love ?: 0,
                  messages = change.messages ?: 0
                )
            }
        }

        return res
    }

    /**
     * Both invalid credentials and an unknown user map to SIGN_IN_INVALID_CREDENTIALS, and an
     * IllegalArgumentException maps to SIGN_IN_EMPTY_FIELD.
     */
    fun signIn(email: String, password: String): Single<Result> {
        return FirebaseAuthApi.signInUserWithPassword(email, password)
            .toSingle { Result.Success(Unit) as Result }
            .onErrorReturn {
                Result.Failure(
                    when (it) {
                        is IllegalArgumentException -> DrasalinError.SIGN_IN_EMPTY_FIELD
                        is FirebaseAuthInvalidCredentialsException -> DrasalinError.SIGN_IN_INVALID_CREDENTIALS
                        is FirebaseAuthInvalidUserException -> DrasalinError.SIGN_IN_INVALID_CREDENTIALS
                        is FirebaseTooManyRequestsException -> DrasalinError.SIGN_IN_TOO_MANY_REQUESTS
                        else -> DrasalinError.AUTH_UNKNOWN
                    }
                )
            }
    }

    /**
     * andThen runs the steps in order: remove the token, unsubscribe the topics, then sign out. If
     * an earlier step fails, Firebase sign-out is not attempted and the result is AUTH_UNKNOWN.
     */
    fun signOut(): Single<Result> {
        return FirebaseAuthApi
            .currentAuthUser
            .firstOrError()
            .flatMap {
                FirebaseAuthApi.removeToken(it.uid)
                    .andThen(FirebaseUserSettingsApi.unsubscribeAllUserTopics(it.uid))
                    .andThen(FirebaseAuthApi.signOut())
                    .toSingle { Result.Success(Unit) as Result }
            }
            .onErrorReturn { Result.Failure(DrasalinError.AUTH_UNKNOWN) }
    }

    /**
     * Stores the token under the current user's uid; any failure, including no auth user, yields
     * FIREBASE_DATABASE_ERROR.
     */
    fun updateToken(token: String): Single<Result> {
        return FirebaseAuthApi
            .currentAuthUser
            .firstOrError()
            .flatMap {
                FirebaseAuthApi.setToken(it.uid, token)
                    .toSingle { Result.Success(Unit) as Result }
            }
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }
    }

    /**
     * Same shape as updateToken, storing the device id instead.
     */
    fun updateDeviceId(deviceId: String): Single<Result> {
        return FirebaseAuthApi
            .currentAuthUser
            .firstOrError()
            .flatMap {
                FirebaseAuthApi.setDeviceId(it.uid, deviceId)
                    .toSingle { Result.Success(Unit) as Result }
            }
            .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }
    }

    /**
     * Emits Unit once the block write completes; errors reach the subscriber unchanged.
     */
    fun blockUser(blockedId: String): Single<Unit> {
        return FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMapCompletable {
                FirebaseUserApi.blockUserId(it.uid, blockedId)
            }
            .toSingle {  }
    }

    /**
     * Mirrors blockUser, removing the block entry instead.
     */
    fun unblockUser(blockedId: String): Single<Unit> {
        return FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMapCompletable {
                FirebaseUserApi.unblockUserId(it.uid, blockedId)
            }
            .toSingle {  }
    }

    /**
     * If no auth user can be read, the query still runs with an anonymous user whose uid is an
     * empty string.
     */
    fun isUserBlocked(blockedId: String): Single<Boolean> {
        return FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
            .flatMap { FirebaseUserApi.isUserBlocked(it.uid, blockedId) }
    }

    /**
     * A new watcher is started for each auth-user emission; clearBlockedWatch releases them.
     */
    fun watchUserBlocked(blockedId: String): Observable<Boolean> {
        return FirebaseAuthApi.currentAuthUser
            .toObservable()
            .flatMap { FirebaseUserApi.watchUserBlocked(it.uid, blockedId) }
    }

    fun clearBlockedWatch() {
        FirebaseUserApi.clearBlockedUserWatchers()
    }

    /**
     * Registers the invitations for the current user with no channel; the result and errors come
     * from FirebaseInvitationApi.
     */
    fun registerInvitation(invitationIds: List<String>): Single<Unit> {
        return FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .flatMap {
                FirebaseInvitationApi.registerInvitation(
                    userId = it.uid,
                    channelId = null,
                    invitationIds = invitationIds
                )
            }
    }

    /**
     * FirebaseAuthInvalidUserException and FirebaseTooManyRequestsException both extend
     * FirebaseException, so they are checked first. Any other FirebaseException maps to
     * REGISTER_EMAIL_INVALID, and non-Firebase errors map to ERROR_GENERIC_UNKOWN.
     */
    fun resetPassword(email: String): Single<Result> {
        return FirebaseAuthApi.sendPasswordResetEmail(email)
            .toSingle { Result.Success(Unit) as Result }
            .onErrorReturn {
                Result.Failure(
                    when (it) {
                        is FirebaseAuthInvalidUserException -> DrasalinError.RESET_PASSWORD_INVALID_USER
                        is FirebaseTooManyRequestsException -> DrasalinError.RESET_PASSWORD_TOO_MANY_REQUESTS
                        is FirebaseException -> DrasalinError.REGISTER_EMAIL_INVALID
                        else -> DrasalinError.ERROR_GENERIC_UNKOWN
                    }
                )
            }
    }

}
