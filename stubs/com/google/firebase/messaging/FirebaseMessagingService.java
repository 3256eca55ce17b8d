// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: for running the app and tests without the service.
// Nothing delivers messages by itself: the host or a test calls onMessageReceived on the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
