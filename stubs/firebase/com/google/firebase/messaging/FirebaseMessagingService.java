/*
 * STAND-IN for Firebase's FirebaseMessagingService (see FirebaseMessaging.java): a plain Service
 * whose callbacks the push service would call. Subclasses override them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
