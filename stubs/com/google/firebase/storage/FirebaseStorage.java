// Stand-in for Firebase Storage's FirebaseStorage: writes files to a local folder, for running the app and tests without the service.
// Files go under getStorageFolder(): the system property "firebase.storage.standin.dir" if set,
// else <java.io.tmpdir>/storage-standin.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String FOLDER_PROPERTY = "firebase.storage.standin.dir";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }

    /** Where uploaded files are written (a file stored at "a/b/c" is getStorageFolder()/a/b/c). */
    public static File getStorageFolder() {
        String dir = System.getProperty(FOLDER_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "storage-standin").getPath();
        }
        return new File(dir);
    }
}
