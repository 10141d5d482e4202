/*
 * Handles push messaging by showing the notification part of a message and queuing one replication
 * job per message, and by sending each new registration token to the web service. Token sending
 * copies the token and context into static fields, then a new thread reads them with the stored
 * IdChofer value and makes a GET request. The token is saved locally only when the service answers
 * true, after onNewToken has blanked it.
 */
package es.garvifen.garvifen;

import Adapters.Parametros;
import Adapters.Tags;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Receives push messages: shows each notification message and queues one replication run.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Uri sonidoNotificacion = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ONE_SHOT lets this intent open MainActivity only once; Android 12 and later reject
        // a PendingIntent that states neither FLAG_MUTABLE nor FLAG_IMMUTABLE.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        // A data-only message has no notification part: nothing is shown, the sync still runs.
        if (remoteMessage.getNotification() != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Tags.CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_appicon)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setSound(sonidoNotificacion)
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android 8.0, where a notification on a channel never
            // created is not shown, so the channel is created before notify on every message.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(Tags.CHANNEL_ID,
                        "Mensajes",
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }

            // The fixed id 0 makes each new message replace the previous notification instead of
            // stacking.
            manager.notify(0, builder.build());
        }

        OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(ReplicaWorker.class).addTag("TagWorker").build();
        // With KEEP the new request is dropped while work under this unique name is queued or
        // running, so several messages in quick succession lead to one replication.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("ReplicaWorker", ExistingWorkPolicy.KEEP, oneTimeRequest);

    }

    @Override
    public void onNewToken(String token) {
        Parametros parametros = new Parametros();
        // The stored token is blanked first, so it holds a value only after oRunnable sees the
        // service confirm it.
        parametros.setString(getApplicationContext(), Parametros.TipoS.TokenNotificaciones, "");
        EnviarTokenServidor(token, getApplicationContext());
    }

    /**
     * Arguments handed to oRunnable through static fields; each call overwrites them, and the
     * thread reads whatever they hold when it runs.
     */
    private static String _TokenNotificaciones;
    private static Context _Context;
    public static void EnviarTokenServidor(String Token, Context thisContext) {

        _TokenNotificaciones = Token;
        _Context = thisContext;

        // Android forbids network access on the main thread, so the request runs on its own
        // thread.
        Thread thread = new Thread(oRunnable);
        thread.start();
    }

    static Runnable oRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Parametros parametros = new Parametros();
            String idChofer = parametros.getString(_Context, Parametros.TipoS.IdChofer);

            URL url = null;
            try {
                // Only the token is URL-encoded; an IOException from building the URL or opening
                // the connection ends in the outer catch with nothing stored.
                url = new URL(Tags.WebService + "SetTokenNotificaciones/?ClaveChofer="+ idChofer + "&TokenNotificaciones=" + URLEncoder.encode(_TokenNotificaciones,"utf-8"));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                try {
                    int status = connection.getResponseCode();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null){
                        stringBuffer.append(line);
                    }
                    reader.close();
                    String respuesta = stringBuffer.toString();
                    // Stripping the serialization XML wrapper turns a body such as <boolean
                    // ...>true</boolean> into true.
                    respuesta = respuesta.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                    respuesta = respuesta.replace("</boolean>", "");
                    respuesta = respuesta.replace("\n", "");

                    // Any other reply, or an IOException while reading, leaves the stored token
                    // unchanged.
                    if (respuesta.equals("true")) {
                        parametros.setString(_Context, Parametros.TipoS.TokenNotificaciones, _TokenNotificaciones);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e1) {
            }

        }
    };

}
