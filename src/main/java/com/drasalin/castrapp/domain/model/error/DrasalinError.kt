/*
 * Lists the app's error cases without tying them to Firebase or any other library. Each constant
 * carries the id of the Android string resource whose text explains that error to the user.
 * Turning a constant into text means looking up stringResId, which needs a Context. The constants
 * are grouped by the flow that raises them.
 */
package com.drasalin.castrapp.domain.model.error

import com.drasalin.castrapp.R

import java.io.Serializable

/**
 * Framework/library-agnostic errors, each mapped to a user-facing string resource.
 */
enum class DrasalinError(val stringResId: Int) : Serializable {

    // Generic
    ERROR_GENERIC_UNKOWN(R.string.error_generic_unknown),
    ERROR_GENERIC_NO_CONNECTIVITY(R.string.error_generic_no_connectivity),

    // API errors:
    API_GENERIC(R.string.error_api_generic),
    API_INVALID_ARGUMENTS(R.string.error_api_invalid_argument),

    // auth errors:
    AUTH_INVALID_CREDENTIALS(R.string.error_auth_invalid_credentials),
    AUTH_INVALID_USER(R.string.error_auth_invalid_user),
    AUTH_RECENT_LOGIN_REQUIRED(R.string.error_auth_recent_login_required),
    AUTH_UNKNOWN(R.string.error_auth_unknown),
    AUTH_USER_COLLISION(R.string.error_auth_user_collision),
    AUTH_WEAK_PASSWORD(R.string.error_auth_weak_password),

    /**
     * These are the channel name and description validation failures. The enum stores no limits,
     * only the message for each failure.
     */
    CHANNEL_DESC_TOO_LONG(R.string.error_channel_desc_too_long),
    CHANNEL_NAME_EMPTY(R.string.error_channel_name_empty),
    CHANNEL_NAME_INVALID(R.string.error_channel_name_invalid),
    CHANNEL_NAME_TOO_LONG(R.string.error_channel_name_too_long),
    CHANNEL_NAME_UNAVAILABLE(R.string.error_channel_name_unavailable),

    // Firebase errors:
    FIREBASE_DATA_NOT_FOUND(R.string.error_firebase_database),
    /**
     * This shares its resource with FIREBASE_DATA_NOT_FOUND, so both errors show the same text and
     * stringResId alone cannot tell them apart.
     */
    FIREBASE_DATABASE_ERROR(R.string.error_firebase_database),
    FIREBASE_STORAGE_ERROR(R.string.error_firebase_storage),

    // Register errors:
    REGISTER_EMAIL_INVALID(R.string.error_register_email_invalid),
    REGISTER_EMAIL_UNAVAILABLE(R.string.error_register_email_unavailable),
    REGISTER_PASSWORD_TOO_SHORT(R.string.error_register_password_too_short),
    REGISTER_PASSWORD_TOO_LONG(R.string.error_register_password_too_long),

    // Reset pass errors:
    RESET_PASSWORD_INVALID_USER(R.string.error_reset_password_invalid_user),
    /**
     * Reset password and sign in each have their own too-many-requests case, and each points to a
     * different resource.
     */
    RESET_PASSWORD_TOO_MANY_REQUESTS(R.string.error_reset_password_too_many_resquests),

    // Sign in errors:
    SIGN_IN_EMPTY_FIELD(R.string.error_sign_in_empty_field),
    /**
     * Sign in keeps its own invalid credentials and invalid user cases, apart from the AUTH_ ones,
     * so the message can match the sign-in screen.
     */
    SIGN_IN_INVALID_CREDENTIALS(R.string.error_sign_in_invalid_credentials),
    SIGN_IN_INVALID_USER(R.string.error_sign_in_invalid_user),
    SIGN_IN_TOO_MANY_REQUESTS(R.string.error_sign_in_too_many_resquests),

    // User profile update errors:
    USER_NAME_EMPTY(R.string.error_user_name_empty),
    USER_NAME_INVALID(R.string.error_user_name_invalid),
    USER_NAME_TOO_LONG(R.string.error_user_name_too_long),
    USER_NAME_UNAVAILABLE(R.string.error_user_name_unavailable),
    /**
     * The last constant has no trailing semicolon because the enum declares no members after its
     * constants. Adding a function or property would need one.
     */
    USER_NAME_UNCHANGED(R.string.error_user_name_unchanged)
}
