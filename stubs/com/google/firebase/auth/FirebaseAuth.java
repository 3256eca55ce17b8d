// Stand-in for Firebase Authentication's FirebaseAuth: in-memory, for running the app and tests without the service.
// Users live in memory. Tasks complete and listeners are called on the main thread.
// Helpers for tests and the host: resetForTests(), getUidForToken(token),
// failNextCallForTests(exception), getPasswordResetEmails().
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseTooManyRequestsException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int MAX_FAILED_SIGN_INS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();

    // All guarded by this.
    private final Map<String, FirebaseUser> usersByUid = new HashMap<>();
    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, Integer> failedSignIns = new HashMap<>();
    private final List<String> passwordResetEmails = new ArrayList<>();
    private FirebaseUser currentUser;
    private Exception nextFailure;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // ---------------------------------------------------------------- sign-in

    public Task<AuthResult> signInAnonymously() {
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            // Every call creates a new anonymous user, even when an anonymous user is already
            // signed in. The Firebase SDK instead returns the anonymous user who is already signed
            // in.
            FirebaseUser user = new FirebaseUser(newUid());
            usersByUid.put(user.getUid(), user);
            signIn(user);
            return succeeded(result(user));
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireNotEmpty(email, "email");
        requireNotEmpty(password, "password");
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            if (!EMAIL.matcher(email).matches()) {
                return failed(invalidEmail());
            }
            String key = email.toLowerCase(Locale.ROOT);
            FirebaseUser user = usersByEmail.get(key);
            if (user == null) {
                return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            int failures = failedSignIns.containsKey(key) ? failedSignIns.get(key) : 0;
            // Once an address reaches five failures, it stays blocked until resetForTests. The
            // count is cleared only by a successful sign-in, and this check now stops any sign-in
            // from reaching that point. Firebase blocks such requests only for a while.
            if (failures >= MAX_FAILED_SIGN_INS) {
                return failed(new FirebaseTooManyRequestsException(
                        "We have blocked all requests from this device due to unusual activity. Try again later."));
            }
            if (!user.password.equals(password)) {
                failedSignIns.put(key, failures + 1);
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password."));
            }
            failedSignIns.remove(key);
            signIn(user);
            return succeeded(result(user));
        }
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        requireNotEmpty(email, "email");
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            if (!EMAIL.matcher(email).matches()) {
                return failed(invalidEmail());
            }
            List<String> providers = usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))
                    ? Collections.singletonList(EmailAuthProvider.PROVIDER_ID)
                    : Collections.<String>emptyList();
            return succeeded(new ProviderQueryResult(providers));
        }
    }

    /** Records the address (see getPasswordResetEmails()); no mail is sent. */
    public Task<Void> sendPasswordResetEmail(String email) {
        requireNotEmpty(email, "email");
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            if (!EMAIL.matcher(email).matches()) {
                return failed(invalidEmail());
            }
            if (!usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
                return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            passwordResetEmails.add(email);
            return succeeded(null);
        }
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            currentUser = null;
        }
        notifyAuthState();
        notifyIdToken();
    }

    // ---------------------------------------------------------------- listeners

    public void addAuthStateListener(final AuthStateListener listener) {
        authStateListeners.add(listener);
        post(() -> {
            if (authStateListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    public void addIdTokenListener(final IdTokenListener listener) {
        idTokenListeners.add(listener);
        post(() -> {
            if (idTokenListeners.contains(listener)) {
                listener.onIdTokenChanged(this);
            }
        });
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    // ---------------------------------------------------------------- for FirebaseUser

    Task<GetTokenResult> idToken(FirebaseUser user, boolean forceRefresh) {
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            if (usersByUid.get(user.getUid()) != user) {
                return failed(userGone());
            }
            // A token here never expires, so without forceRefresh the cached token is returned for
            // as long as the user exists. The Firebase SDK gets a new ID token as its one-hour
            // lifetime runs out, even when forceRefresh is false.
            if (user.token == null || forceRefresh) {
                user.token = newToken(user);
            }
            return succeeded(new GetTokenResult(user.token));
        }
    }

    Task<Void> reload(FirebaseUser user) {
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            if (usersByUid.get(user.getUid()) != user) {
                return failed(userGone());
            }
            return succeeded(null);
        }
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        Task<AuthResult> task;
        synchronized (this) {
            Exception failure = takeFailure();
            if (failure != null) {
                return failed(failure);
            }
            if (usersByUid.get(user.getUid()) != user) {
                return failed(userGone());
            }
            if (!user.isAnonymous()) {
                return failed(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                        "User has already been linked to the given provider."));
            }
            if (credential.email == null || !EMAIL.matcher(credential.email).matches()) {
                return failed(invalidEmail());
            }
            if (credential.password == null || credential.password.length() < 6) {
                return failed(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]",
                        "Password should be at least 6 characters"));
            }
            String key = credential.email.toLowerCase(Locale.ROOT);
            if (usersByEmail.containsKey(key)) {
                return failed(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
            user.email = credential.email;
            user.password = credential.password;
            user.token = newToken(user);
            usersByEmail.put(key, user);
            task = succeeded(result(user));
        }
        notifyIdToken();
        return task;
    }

    // ---------------------------------------------------------------- for tests and the host

    /** The uid whose ID token this is, or null for an unknown token. */
    public static String getUidForToken(String token) {
        synchronized (INSTANCE) {
            return token == null ? null : INSTANCE.uidByToken.get(token);
        }
    }

    /** The next Task-returning call fails with this exception (e.g. FirebaseAuthRecentLoginRequiredException). */
    public static void failNextCallForTests(Exception exception) {
        synchronized (INSTANCE) {
            INSTANCE.nextFailure = exception;
        }
    }

    /** Addresses passed to a successful sendPasswordResetEmail, oldest first. */
    public static List<String> getPasswordResetEmails() {
        synchronized (INSTANCE) {
            return new ArrayList<>(INSTANCE.passwordResetEmails);
        }
    }

    /** Forgets every user, token and listener; nobody is signed in. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.usersByUid.clear();
            INSTANCE.usersByEmail.clear();
            INSTANCE.uidByToken.clear();
            INSTANCE.failedSignIns.clear();
            INSTANCE.passwordResetEmails.clear();
            INSTANCE.currentUser = null;
            INSTANCE.nextFailure = null;
            INSTANCE.authStateListeners.clear();
            INSTANCE.idTokenListeners.clear();
        }
    }

    // ---------------------------------------------------------------- internals

    private void signIn(FirebaseUser user) {
        currentUser = user;
        notifyAuthState();
        notifyIdToken();
    }

    private void notifyAuthState() {
        for (final AuthStateListener l : authStateListeners) {
            post(() -> {
                if (authStateListeners.contains(l)) {
                    l.onAuthStateChanged(this);
                }
            });
        }
    }

    private void notifyIdToken() {
        for (final IdTokenListener l : idTokenListeners) {
            post(() -> {
                if (idTokenListeners.contains(l)) {
                    l.onIdTokenChanged(this);
                }
            });
        }
    }

    private Exception takeFailure() {
        Exception e = nextFailure;
        nextFailure = null;
        return e;
    }

    private String newUid() {
        StringBuilder sb = new StringBuilder(28);
        do {
            sb.setLength(0);
            for (int i = 0; i < 28; i++) {
                sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
            }
        } while (usersByUid.containsKey(sb.toString()));
        return sb.toString();
    }

    private String newToken(FirebaseUser user) {
        // A token is this fixed prefix followed by 32 random characters, not a signed JWT as
        // Firebase issues. Only getUidForToken can map it back to a uid; the Admin SDK and JWT
        // libraries cannot verify it.
        StringBuilder sb = new StringBuilder("standin-id-token.");
        for (int i = 0; i < 32; i++) {
            sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        String token = sb.toString();
        uidByToken.put(token, user.getUid());
        return token;
    }

    private static AuthResult result(final FirebaseUser user) {
        return () -> user;
    }

    private static void requireNotEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null (" + name + ")");
        }
    }

    private static FirebaseAuthInvalidCredentialsException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static FirebaseAuthInvalidUserException userGone() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static <T> Task<T> succeeded(final T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    private static <T> Task<T> failed(final Exception e) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(e));
        return source.getTask();
    }
}
