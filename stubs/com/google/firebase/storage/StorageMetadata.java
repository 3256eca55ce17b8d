// Stand-in for Firebase Storage's StorageMetadata: writes files to a local folder, for running the app and tests without the service.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
