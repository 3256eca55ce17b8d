// Stand-in for Firebase Realtime Database's DatabaseError: in-memory, for running the app and tests without the service.
// Handed to onCancelled when listeners are cancelled.
package com.google.firebase.database;

/**
 * Pairs a code with the message fromCode picks for it.
 */
public class DatabaseError {
    public static final int DISCONNECTED = -4;
    public static final int PERMISSION_DENIED = -3;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromCode(int code) {
        String message;
        switch (code) {
            case DISCONNECTED:
                message = "The operation had to be aborted due to a network disconnect.";
                break;
            case PERMISSION_DENIED:
                message = "Client doesn't have permission to access the desired data.";
                break;
            // Unlisted codes get the unknown-error message here, where the real client throws
            // IllegalArgumentException.
            default:
                message = "An unknown error occurred.";
                break;
        }
        return new DatabaseError(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
