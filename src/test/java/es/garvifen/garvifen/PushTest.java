/*
 * Tests the push messaging service's two callbacks. A received message posts a notification when
 * it carries one, and in every case queues a single ReplicaWorker run. A new token is sent to the
 * server, and the stored copy is replaced by what the server's answer allows.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Entorno {
    @Test
    public void mensajeNotificaYLanzaLaReplica() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        s.onMessageReceived(new RemoteMessage("Nuevo servicio", "Recogida en Lugo"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 0; its title and body come straight from the message,
        // and tapping it opens MainActivity.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Nuevo servicio", shadowOf(n).getContentTitle().toString());
        assertEquals("Recogida en Lugo", shadowOf(n).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Exactly one entry under the unique name "ReplicaWorker", so each message triggers one
        // replica run.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ReplicaWorker").get().size());
    }

    @Test
    public void mensajeSoloDeDatosNoNotificaPeroLanzaLaReplica() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A message with no notification part must post nothing but still start the replica.
        s.onMessageReceived(new RemoteMessage());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ReplicaWorker").get().size());
    }

    @Test
    public void nuevoTokenSeGuardaSoloSiElServidorLoAcepta() throws Exception {
        SharedPreferences ajustes = app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        guardarAjustes("CH001", 0, 0, 0);
        s.onNewToken("token-1");
        // The save happens after the server call on another thread, hence the wait on the stored
        // value.
        esperar(() -> ajustes.getString("TokenNotificaciones", "").equals("token-1"));
        assertEquals("SetTokenNotificaciones", servidor.recibidos.get(0).get("_metodo"));

        // A driver code the server does not know makes it reject the token. After that the stored
        // value is the empty string: the assertion uses "x" as the default, so the key is present
        // and set to "", not merely absent.
        guardarAjustes("NOEXISTE", 0, 0, 0);
        s.onNewToken("token-2");
        esperar(() -> servidor.llamadas.size() == 2);
        // The second call is seen on the server before the app has handled the answer, so a short
        // pause lets the stored value settle.
        Thread.sleep(100);
        assertEquals("", ajustes.getString("TokenNotificaciones", "x"));
    }
}
