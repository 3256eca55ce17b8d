// Stand-in for Firebase Storage's StorageReference: writes files to a local folder, for running the app and tests without the service.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String location) {
        StringBuilder sb = new StringBuilder();
        for (String segment : (location == null ? "" : location).split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals("..") || segment.equals(".")) {
                throw new IllegalArgumentException("Invalid storage path: " + location);
            }
            sb.append('/').append(segment);
        }
        this.path = sb.length() == 0 ? "/" : sb.toString();
    }

    /** Copies the content at uri (file:// or content://) to the storage folder, in the background. */
    public UploadTask putFile(Uri uri) {
        File target = new File(FirebaseStorage.getStorageFolder(), path.substring(1));
        UploadTask task = new UploadTask(uri, target);
        task.start();
        return task;
    }

    @Override
    public String toString() {
        return "gs://standin.appspot.invalid" + path;
    }
}
