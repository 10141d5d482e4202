/*
 * STAND-IN for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which neither
 * resolves from the registry here nor can reach Google's push server. Only the members GarviFen
 * calls. The token is made once per process on this device; Task is the real play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCIA = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCIA;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }
}
