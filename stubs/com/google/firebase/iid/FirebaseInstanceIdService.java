// Stand-in for Firebase Instance ID's FirebaseInstanceIdService: for running the app and tests without the service.
// Nothing refreshes tokens by itself: the host or a test calls onTokenRefresh on the service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
