/*
 * Runs a service that stores device positions as rows in the local Comunicar table and uploads the
 * pending ones to the web service. Location listeners write the rows: class 5 for plain positions,
 * class 7 for a position tied to one service, and class 9 when GPS is turned off. After storing a
 * class 5 or 7 row they call ComunicarGPSPtes, which starts the upload thread again if it has
 * ended. The thread sends class 5 and 7 rows as GET requests and deletes each row the server
 * answers true. A broadcast receiver lets other screens ask for one position for a service, or
 * stop the service, and listenersPendientes lets onDestroy unregister any listener still waiting.
 */
package es.garvifen.garvifen;

import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GPSService extends Service {

    /**
     * Continuous tracking listener, created in onCreate only when ModoUsoGPS is 0 and null
     * otherwise.
     */
    public MyLocationListener listener;
    // One-shot listeners still waiting for a fix; onDestroy removes them with the tracking one.
    List<LocationListener> listenersPendientes = new ArrayList<>();

    protected LocationManager locationManager;
    protected LocationListener locationListener;
    protected String latitude, longitude;
    protected boolean gps_enabled,network_enabled;

    /**
     * Filled by the upload thread from Parametros each time the thread starts, and sent as
     * ClaveChofer in every URL.
     */
    String IdChofer = "";

    /**
     * Read in onCreate; only 0 starts the first-fix and continuous tracking listeners.
     */
    int ModoUsoGPS = 0;

    /**
     * Time of the last position MyLocationListener stored, used for its one-per-minute limit.
     */
    Date ultimo_acceso_gps;
    /*
     BroadcastReceiver que recibe los eventos enviados desde otras actividades.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        // Handles two kinds of broadcast: IdAccion 1 stops the service, and otherwise a nonzero
        // IdServidor with its IdTipo asks for one position for that service. A zero or absent
        // IdServidor is ignored.
        public void onReceive(Context context, Intent intent) {
            int IdAccion=intent.getIntExtra("IdAccion" ,0);
            if (IdAccion==1){
                // Este evento se utiliza para las Borrar la configuracion en el servicio
                try {
                    // IdChofer is cleared first, so it is emptied even if a later step throws;
                    // every exception in this block is swallowed.
                    IdChofer="";
                    stopSelf();
                    locationManager.removeUpdates(listener);
                } catch (Exception ex) { }
                return;
            }
            long IdServidor=intent.getLongExtra("IdServidor", 0);
            int IdTipo=intent.getIntExtra("IdTipo", 0);
            if (IdServidor==0) {
                return;
            }
            // The constructor reads locationManager, which onCreate has already set, and may store
            // a recent cached position at once.
            ServicioLocationListener listener = new ServicioLocationListener(IdServidor,IdTipo);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Adding the listener before registering it lets onDestroy remove it if no fix
                // ever arrives.
                listenersPendientes.add(listener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            }
        }
    };

    public GPSService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels and startForeground are only used on Android 8 (O) and later;
        // earlier versions run it as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "garvifen_notificacion_01";
            String channelName = "Envío datos GPS";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .setGroup( "es.garvifen.garvifen.SERVICIOS").build();

            startForeground(1, notification);
        }

        Parametros par = new Parametros();
        ModoUsoGPS = par.getInt(getApplicationContext(),Parametros.TipoI.ModoUsoGPS);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (serviceReceiver != null) {
            // La aplicacion lanza el evento "es.garvifen.garvifen.GPSSetPosServiceToService"
            // para enviar parametros al servicio. Se lanza en el evento onReceive(Context context, Intent intent)
            IntentFilter filter = new IntentFilter(Tags.GPS_SETPOSSERVICE_TOSERVICE);
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from this app.
            ContextCompat.registerReceiver(this, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The upload thread starts at once, so rows left pending from earlier runs are sent even
        // before any new fix.
        myThread = new Thread(oRunnable);
        myThread.start();

        if (ModoUsoGPS==0) {
            PrimeraPosicion();
            // Starting the one-minute window now means MyLocationListener stores its first fix no
            // sooner than 60 s after creation; PrimeraPosicion fills that gap.
            ultimo_acceso_gps = new Date();
            listener = new MyLocationListener(20);
            // Tracking uses GPS only, with minimum time 0 and minimum distance 30 m between
            // callbacks; the 20 m accuracy limit and the per-minute limit are applied inside the
            // listener.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 30, listener);
        }
    }

    /**
     * Registers a one-shot listener on both network and GPS, so the first fix from either provider
     * is stored right away with no accuracy filter.
     */
    private void PrimeraPosicion() {
        FirstTimeLocationListener listener = new FirstTimeLocationListener();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listenersPendientes.add(listener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        }
    }

    /**
     * Called after each stored position. While the loop is still running, a row stored before its
     * closing recheck keeps it looping; a new thread is started only once isAlive reports false.
     */
    public void ComunicarGPSPtes() {
        // Si el Thread no esta vivo se lanza de nuevo para comunicar las tramas pendientes
        if (!myThread.isAlive()) {
            myThread = new Thread(oRunnable);
            myThread.start();
        }
    }

    /**
     * Holds the current upload thread; a Thread cannot be started twice, so ComunicarGPSPtes
     * creates a new one from oRunnable.
     */
    Thread myThread;
    Runnable oRunnable = new Runnable(){
        public void run(){
            Parametros par = new Parametros();
            // Reloaded at each thread start, so a value changed in Parametros reaches the next
            // batch.
            IdChofer = par.getString(getApplicationContext(),Parametros.TipoS.IdChofer);
            // The loop repeats until a pass ends with no pending class 5 or 7 rows. Rows the
            // server does not accept stay pending and are tried again on the next pass, two
            // minutes later.
            Boolean bRepetir = true;
            while(bRepetir) {
                Boolean bRechazada = false;
                try
                {
                    ComunicarDAO oComunicarDAO = new ComunicarDAO(GPSService.this);
                    oComunicarDAO.open();
                    // Class 5 rows hold plain positions: Valor is "latitude;longitude" and Campo
                    // is the ddMMyyyyHHmmss time of capture.
                    List<Comunicar> arrayTramasGPSpte = oComunicarDAO.getComunicarPtes(5);
                    oComunicarDAO.close();
                    for(Comunicar item : arrayTramasGPSpte){
                        // Example: Valor "40.4;-3.7" gives Latitud=40.4 and Longitud=-3.7.
                        String sLatitud=item.getValor().split(";")[0];
                        String sLongitud=item.getValor().split(";")[1];
                        // Each {Name} placeholder is filled by plain text substitution.
                        String vParametrosURL="SetPos/?Latitud={Latitud}&Longitud={Longitud}&ClaveChofer={ClaveChofer}&Fecha={Fecha}";
                        vParametrosURL=vParametrosURL.replace("{Latitud}",sLatitud);
                        vParametrosURL=vParametrosURL.replace("{Longitud}",sLongitud);
                        vParametrosURL=vParametrosURL.replace("{ClaveChofer}",IdChofer);
                        vParametrosURL=vParametrosURL.replace("{Fecha}",item.getCampo());
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        // HttpURLConnection returns -1 when the reply is not valid HTTP, and such
                        // a row counts as rejected. An HTTP error status makes getInputStream
                        // throw an IOException, which the catch below handles.
                        if (connection.getResponseCode() != -1) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuffer responseBuffer = new StringBuffer();
                            String nextLine;

                            while ((nextLine = reader.readLine()) != null) {
                                responseBuffer.append(nextLine);
                            }

                            reader.close();

                            // The reply is a serialized boolean: removing the wrapper element
                            // turns <boolean xmlns="...">true</boolean> into "true". Any other
                            // body, such as false, leaves the row pending and marks the pass as
                            // rejected.
                            if (responseBuffer.toString()
                                    .replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "")
                                    .replace("</boolean>", "")
                                    .replace("\n", "")
                                    .equals("true"))
                            {
                                // Si no se produce excepcion y developuelve un true se borra la trama.
                                oComunicarDAO.open();
                                oComunicarDAO.delComunicar(item.getId());
                                oComunicarDAO.close();
                            } else bRechazada = true;
                        } else bRechazada = true;
                    }
                    oComunicarDAO = new ComunicarDAO(GPSService.this);
                    oComunicarDAO.open();
                    // Class 7 rows are positions for one service; in place of a date they send the
                    // row's IdServidor.
                    List<Comunicar> lista = oComunicarDAO.getComunicarPtes(7);
                    oComunicarDAO.close();
                    for(Comunicar item : lista){
                        String sLatitud=item.getValor().split(";")[0];
                        String sLongitud=item.getValor().split(";")[1];
                        String vParametrosURL="SetPosServicio/?Latitud={Latitud}&Longitud={Longitud}&ClaveChofer={ClaveChofer}&IdServidor={IdServidor}";
                        vParametrosURL=vParametrosURL.replace("{Latitud}",sLatitud);
                        vParametrosURL=vParametrosURL.replace("{Longitud}",sLongitud);
                        vParametrosURL=vParametrosURL.replace("{ClaveChofer}",IdChofer);
                        vParametrosURL=vParametrosURL.replace("{IdServidor}", String.valueOf(item.getIdServidor()));
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        if (connection.getResponseCode() != -1) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuffer responseBuffer = new StringBuffer();
                            String nextLine;

                            while ((nextLine = reader.readLine()) != null) {
                                responseBuffer.append(nextLine);
                            }

                            reader.close();

                            if (responseBuffer.toString()
                                    .replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "")
                                    .replace("</boolean>", "")
                                    .replace("\n", "")
                                    .equals("true"))
                            {
                                // Si no se produce excepcion y developuelve un true se borra la trama.
                                oComunicarDAO.open();
                                oComunicarDAO.delComunicar(item.getId());
                                oComunicarDAO.close();
                            } else bRechazada = true;
                        } else bRechazada = true;
                    }
                } catch (IOException e) {
                    // An IOException ends the rest of this pass, including every class 7 row when
                    // it came from a class 5 request. After the wait the pending rows are checked
                    // again.
                    e.printStackTrace();
                    // En caso de error espera 2 minutos antes de volver a intentarlo.
                    try {
                        TimeUnit.SECONDS.sleep(120);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                // A fresh read decides whether to loop. Rows stored by the listeners during the
                // pass keep the thread going, and the loop ends only when no class 5 or class 7
                // row is left.
                ComunicarDAO oComunicarDAO = new ComunicarDAO(GPSService.this);
                oComunicarDAO.open();
                List<Comunicar> arrayTramasGPSpte = oComunicarDAO.getComunicarPtes(5);
                arrayTramasGPSpte.addAll(oComunicarDAO.getComunicarPtes(7));
                oComunicarDAO.close();
                // If rows remain but none were rejected, for example because every sent row was
                // accepted and new ones arrived meanwhile, the next pass starts at once with no
                // wait.
                if (arrayTramasGPSpte.size()==0) bRepetir = false;
                // Rows the server did not accept wait two minutes before the next pass, as after an error.
                else if (bRechazada) {
                    try {
                        TimeUnit.SECONDS.sleep(120);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The service is only started, never bound, so any bind attempt throws.
     */
    public IBinder onBind(Intent arg0)
    {throw new UnsupportedOperationException("Not yet implemented");}

    /**
     * Stores the first fix from whichever provider answers first, then unregisters itself.
     */
    public class FirstTimeLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            if (ContextCompat.checkSelfPermission(GPSService.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // removeUpdates drops both provider registrations of this listener, so a later fix
                // from the other provider is not stored.
                locationManager.removeUpdates(this);
                listenersPendientes.remove(this);
            }
            // The timestamp is the device time when the callback runs, not the fix time carried by
            // loc.
            String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
            Comunicar oComunicar = new Comunicar();
            oComunicar.setIdClase(5);
            oComunicar.setIdObjeto(0);
            oComunicar.setIdServidor(0);
            oComunicar.setIdEstado(1);
            oComunicar.setCampo(timeStamp);
            oComunicar.setValor(String.valueOf(loc.getLatitude()) + ";" + String.valueOf(loc.getLongitude()));
            ComunicarDAO oComunicarDAO = new ComunicarDAO(GPSService.this);
            oComunicarDAO.open();
            oComunicarDAO.addComunicar(oComunicar);
            oComunicarDAO.close();
            ComunicarGPSPtes();
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.d("Latitude","disable");
        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.d("Latitude","enable");
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Continuous tracking listener. A positive accuracy limit in metres also turns on the
     * one-per-minute limit; 0 or less stores every fix.
     */
    public class MyLocationListener implements LocationListener
    {
        MyLocationListener(int pMinAccuraci) {
            mMinAccuracy = pMinAccuraci;
        }
        private int mMinAccuracy;

        public void onLocationChanged(Location loc)
        {
            if (mMinAccuracy>0) {
                // Example with limit 20: a fix reported at 25 m accuracy is dropped. A fix at 12 m
                // taken 45 s after the last stored one is dropped too, since 45000 < 60000.
                if (loc.getAccuracy() > mMinAccuracy) return;
                Date hoy = new Date();
                long diferencia = (hoy.getTime() - ultimo_acceso_gps.getTime());

                // Como maximo se guarda una posicion por minuto.
                if (diferencia < 60000) return;
                // Only stored fixes restart the window, so dropped fixes do not delay the next
                // one.
                ultimo_acceso_gps = new Date();
            }
            String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
            Comunicar oComunicar = new Comunicar();
            oComunicar.setIdClase(5);
            oComunicar.setIdObjeto(0);
            oComunicar.setIdServidor(0);
            oComunicar.setIdEstado(1);
            oComunicar.setCampo(timeStamp);
            oComunicar.setValor(String.valueOf(loc.getLatitude()) + ";" + String.valueOf(loc.getLongitude()));
            ComunicarDAO oComunicarDAO = new ComunicarDAO(GPSService.this);
            oComunicarDAO.open();
            oComunicarDAO.addComunicar(oComunicar);
            oComunicarDAO.close();
            ComunicarGPSPtes();
        }
        public void onProviderDisabled(String provider){
            // When the provider is turned off, records a class 9, type 2 row that holds only a
            // timestamp; the upload loop in this service reads only classes 5 and 7.
            String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
            Comunicar oComunicar = new Comunicar();
            oComunicar.setIdClase(9);
            oComunicar.setIdTipo(2);
            oComunicar.setCampo(timeStamp);
            oComunicar.setValor("");
            oComunicar.setIdEstado(1);
            ComunicarDAO oComunicarDAO = new ComunicarDAO(GPSService.this);
            oComunicarDAO.open();
            oComunicarDAO.addComunicar(oComunicar);
            oComunicarDAO.close();
        }
        public void onProviderEnabled(String provider){
            Log.d("Latitude","enable");
        }
        public void onStatusChanged(String provider, int status, Bundle extras){
        }
    }

    // Al destruir el servicio se da de baja el receptor de eventos y los listeners de posicion
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(serviceReceiver);
        // listener is null when ModoUsoGPS was not 0, because tracking was never started.
        if (listener != null) locationManager.removeUpdates(listener);
        for (LocationListener pendiente : listenersPendientes) locationManager.removeUpdates(pendiente);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and repeats all setup.
        return START_STICKY;
    }

    /**
     * One-shot listener that stores a single class 7 position for the service given by IdServidor
     * and IdTipo.
     */
    public class ServicioLocationListener implements LocationListener {

        public ServicioLocationListener(long IdServidor, int IdTipo) {
            mIdServidor = IdServidor;
            mIdTipo = IdTipo;

            //Inici posicion conocida solo si se puede obtener una que tenga menos de 15 minutos y 150 metros
            if (ContextCompat.checkSelfPermission(GPSService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Cached fixes are tried first, so a recent position can be sent without waiting
                // for a new one.
                Location locationNet  = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                //Solo posiciones menos de 15 minutos
                if ( locationNet != null && (System.currentTimeMillis() - locationNet.getTime()) > 900000 )	locationNet = null;
                if ( locationGPS != null && (System.currentTimeMillis() - locationGPS.getTime()) > 900000 )	locationGPS = null;
                //Solo posiciones menos de 150 metros
                if ( locationNet != null && (  locationNet.getAccuracy()  > 150 ) )  	locationNet = null;
                if ( locationGPS != null && (  locationGPS.getAccuracy()  > 150 ) )	locationGPS = null;
                // Example: a network fix at 40 m and a GPS fix at 12 m, both under 15 minutes old,
                // picks GPS. At equal accuracy the network fix is kept, because the comparison is
                // strict.
                Location location = null;
                //Si existe position de NET GPS se queda con la del net
                if ( locationNet != null ) 		location = locationNet;
                //Si existe position de GPS y esta es mejor se queda con la del GPS
                if ( locationGPS != null && ( locationNet == null || locationGPS.getAccuracy()  < locationNet.getAccuracy() ) ) 	location = locationGPS;
                // A cached position is stored at once, but the listener stays registered, so a
                // later fresh fix within 150 m adds a second row.
                if ( location !=  null ) ComunicarLocation(location);
            }
        }
        private int mIdTipo;
        private long mIdServidor;

        @Override
        public void onLocationChanged(Location loc)
        {
            // Fixes worse than 150 m are ignored, and the listener stays registered until a better
            // one arrives.
            if (loc.getAccuracy()> 150) return;
            if (ContextCompat.checkSelfPermission(GPSService.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
                listenersPendientes.remove(this);
            }
            ComunicarLocation(loc);
        }

        /**
         * Looks up the local Servicio by server id and type and stores its local id as IdObjeto;
         * when none matches, IdObjeto is not set. Unlike class 5 rows, no timestamp is put in
         * Campo.
         */
        private void ComunicarLocation(Location loc) {
            ServicioDAO oServicioDAO= new ServicioDAO(GPSService.this);
            oServicioDAO.open();
            Servicio oServicio = oServicioDAO.getServicio(mIdServidor, mIdTipo);
            oServicioDAO.close();
            Comunicar oComunicar = new Comunicar();
            oComunicar.setIdClase(7);
            oComunicar.setIdEstado(1);
            oComunicar.setIdTipo(mIdTipo);
            if (oServicio != null) oComunicar.setIdObjeto(oServicio.getId());
            oComunicar.setIdServidor(mIdServidor);
            oComunicar.setValor(String.valueOf(loc.getLatitude()) + ";" + String.valueOf(loc.getLongitude()));
            ComunicarDAO oComunicarDAO = new ComunicarDAO(GPSService.this);
            oComunicarDAO.open();
            oComunicarDAO.addComunicar(oComunicar);
            oComunicarDAO.close();
            ComunicarGPSPtes();
        }

        public void onProviderDisabled(String provider){ }
        public void onProviderEnabled(String provider){ }
        public void onStatusChanged(String provider, int status, Bundle extras){ }
    }
}
