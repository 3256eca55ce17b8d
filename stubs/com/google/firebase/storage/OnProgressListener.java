// Stand-in for Firebase Storage's OnProgressListener: writes files to a local folder, for running the app and tests without the service.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
