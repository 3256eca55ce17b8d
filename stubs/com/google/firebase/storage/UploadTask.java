// Stand-in for Firebase Storage's UploadTask: writes files to a local folder, for running the app and tests without the service.
// The copy runs on a background thread; progress, success and failure listeners run on the main thread.
// The download URL is the file:// Uri of the stored copy.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Copies the source into a local file on a daemon thread, then completes the inner Task, to which
 * every listener and state method delegates. Unlike the real UploadTask, a StorageTask, it has no
 * pause, resume or cancel, and it reads the whole content into memory before writing any of it.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final Uri downloadUrl;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, Uri downloadUrl, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.downloadUrl = downloadUrl;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The file:// Uri of the stored file once the upload succeeded, null before. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }

        /** null before the upload succeeded. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    private static final int CHUNK = 64 * 1024;

    private final Uri source;
    private final File target;
    private final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> inner = completion.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private volatile TaskSnapshot lastProgress;

    UploadTask(Uri source, File target) {
        this.source = source;
        this.target = target;
    }

    void start() {
        Thread worker = new Thread(this::run, "StorageStandinUpload");
        worker.setDaemon(true);
        worker.start();
    }

    private void run() {
        try {
            byte[] bytes = readAll();
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Could not create " + parent);
            }
            long total = bytes.length;
            try (OutputStream out = new FileOutputStream(target)) {
                int done = 0;
                do {
                    int n = Math.min(CHUNK, bytes.length - done);
                    out.write(bytes, done, n);
                    done += n;
                    progress(new TaskSnapshot(done, total, null, null));
                } while (done < bytes.length);
            }
            final TaskSnapshot result = new TaskSnapshot(total, total, Uri.fromFile(target),
                    new StorageMetadata(contentType()));
            post(() -> completion.setResult(result));
        } catch (final Exception e) {
            // Failures come as a plain FirebaseException wrapping the cause, where the real task
            // fails with a StorageException.
            post(() -> completion.setException(new FirebaseException("Upload of " + source + " failed: " + e.getMessage(), e)));
        }
    }

    private byte[] readAll() throws IOException {
        try (InputStream in = open()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[CHUNK];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        }
    }

    private InputStream open() throws IOException {
        String scheme = source.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return new FileInputStream(source.getPath());
        }
        Context context = application();
        if (context == null) {
            throw new IOException("No application to resolve " + source);
        }
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Could not open " + source);
        }
        return in;
    }

    private String contentType() {
        String type = null;
        Context context = application();
        if (context != null && "content".equals(source.getScheme())) {
            try {
                type = context.getContentResolver().getType(source);
            } catch (RuntimeException ignored) {
                // fall back to the name
            }
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(target.getName());
        }
        if (type == null && source.getLastPathSegment() != null) {
            type = URLConnection.guessContentTypeFromName(source.getLastPathSegment());
        }
        return type != null ? type : "application/octet-stream";
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private void progress(final TaskSnapshot snapshot) {
        lastProgress = snapshot;
        post(() -> {
            for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                l.onProgress(snapshot);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---------------------------------------------------------------- listeners

    public UploadTask addOnProgressListener(final OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        final TaskSnapshot latest = lastProgress;
        if (latest != null) {
            post(() -> listener.onProgress(latest));
        }
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        inner.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        inner.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        inner.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        inner.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        inner.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        inner.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        inner.addOnCompleteListener(listener);
        return this;
    }

    // ---------------------------------------------------------------- state

    @Override
    public boolean isComplete() {
        return inner.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return inner.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        // Always false here, since nothing in this stub can cancel the task; the real task reports
        // true after its cancel() succeeds.
        return inner.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return inner.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return inner.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return inner.getException();
    }
}
