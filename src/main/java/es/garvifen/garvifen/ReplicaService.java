/*
 * Keeps the device's local database and a web service in step from a started Android service that,
 * on Android O and later, runs in the foreground. onCreate registers an app-local receiver and
 * starts two threads. oRunnable2 downloads incident types, three integer settings and the push
 * token, retrying every 60 seconds on failure. oRunnable loops until Ejecutando turns false: it
 * sends pending Comunicar records by class with GET requests, marks each confirmed one with
 * IdEstado 2, then fetches the service list from the last stored IdCambio. The threads and the
 * receiver share IdChofer, IdAccion, Ejecutando and vEspera; a broadcast cuts the 60-second wait
 * short, action 1 stops the service, and action 2 makes the loop report to the activity after its
 * pass.
 */
package es.garvifen.garvifen;

import Adapters.Comunicar2BL;
import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.IncidenciaTipo;
import BaseDatos.IncidenciaTipoDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each creation of the service starts a new pair of threads; nothing here joins or interrupts
 * them, so they end only by reading Ejecutando as false.
 */
public class ReplicaService extends Service {
    /**
     * Driver key sent as ClaveChofer in every request; each thread reloads it from Parametros when
     * it starts, and action 1 blanks it before stopping.
     */
    String IdChofer = "";
    Thread myThread;
    /**
     * Last action code received by the receiver: 1 stops the service, 2 is cleared by the main
     * loop after its next pass, which then broadcasts to the activity, and any other value only
     * shortens the wait.
     */
    private int IdAccion;
    /**
     * Three states: null before the main loop starts, true while it runs, false once action 1 or
     * onDestroy asks for a stop. oRunnable2 keeps going while it is null or true, and oRunnable
     * sets it to true only if it is still null, so a stop that came first is kept.
     */
    volatile Boolean Ejecutando;

    /**
     * Receives only Tags.ACTION_STRING_SERVICE from this app; it only writes the shared fields,
     * which the loops read at their next check.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which neither stops the service nor requests a report,
            // but still ends the current wait below.
            IdAccion = intent.getIntExtra("IdAccion", 0);

            // Action 1 clears the driver key, ends the wait and both loops, and asks the system to
            // stop the service, which leads to onDestroy.
            if (IdAccion == 1) {
                try {
                    IdChofer = "";
                    vEspera = 60;
                    Ejecutando = false;
                    stopSelf();
                } catch (Exception e) {

                }
            }

            // Setting 60 makes the main loop's wait exit at its next five-second tick, so any
            // broadcast received while the loop is waiting starts a new pass within about five
            // seconds.
            vEspera = 60;
        }
    };
    String _TokenNotificacion;
    /**
     * Runs once per service creation. The loop repeats every 60 seconds until both requests have
     * been read and parsed, or the service has stopped.
     */
    Runnable oRunnable2 = new Runnable() {
        @Override
        public void run() {

            Parametros oParametros = new Parametros();
            // Loaded once per thread start; every retry below uses this same value.
            IdChofer = oParametros.getString(getApplicationContext(), Parametros.TipoS.IdChofer);
            oParametros.getString(getApplicationContext(), Parametros.TipoS.TokenNotificaciones);
            // Stays false while a request or a parse fails, so the loop sleeps and repeats the
            // whole sequence from the first request.
            Boolean vOk = false;

            // Boolean.FALSE.equals lets the loop run while Ejecutando is still null, before the
            // main thread has set it.
            while (vOk == false && !Boolean.FALSE.equals(Ejecutando)) {
                try {
                    //Cargarparametros
                    HttpURLConnection con;
                    String res;
                    StringBuffer respuesta;
                    BufferedReader in;
                    IncidenciaTipoDAO oIncidenciaTipoDAO;
                    List<IncidenciaTipo> oListIncidenciaTipo;
                    IncidenciaTipo oIncidenciaTipo;
                    // Obligar is sent as 0 unless the local table of incident types is empty, in
                    // which case it is 1.
                    String vObligarTxt = "0";

                    //region oIncidenciaTipoDAO
                    oIncidenciaTipoDAO = new IncidenciaTipoDAO(ReplicaService.this);
                    oIncidenciaTipoDAO.open();
                    oListIncidenciaTipo = oIncidenciaTipoDAO.getIncidencias();
                    oIncidenciaTipoDAO.close();
                    if (oListIncidenciaTipo.size() == 0) {
                        vObligarTxt = "1";
                    }

                    //Direccion del Web service
                    URL url = new URL(Tags.WebService + "GetTiposIncidencias/?ClaveChofer=" + IdChofer + "&Obligar=" + vObligarTxt);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    // A code of -1 means the reply was not valid HTTP; this block is then skipped
                    // and the thread still moves on to the parameters request. An HTTP error
                    // status makes getInputStream throw an IOException, which leads to the retry.
                    if (con.getResponseCode() != -1) {
                        in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        respuesta = new StringBuffer();
                        // readLine drops the line breaks, so the lines are joined directly.
                        while ((inputLine = in.readLine()) != null) {
                            respuesta.append(inputLine);
                        }
                        in.close();

                        res = respuesta.toString();
                        // The JSON arrives wrapped in a serialized-string XML element; removing
                        // the opening and closing tags leaves raw JSON for JSONObject.
                        res = res.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                        res = res.replace("</string>", "");

                        //Cogemos el objeto JSON
                        JSONObject jObj = new JSONObject(res);

                        //Cogemos el array de JSON
                        JSONArray jArray = jObj.getJSONArray("list");

                        // When Cambios is false the array is ignored and the local table is left
                        // as it is.
                        Boolean vCambios = jObj.getBoolean("Cambios");

                        // The table is emptied before the inserts, so when every item parses it
                        // ends up holding exactly the array's items.
                        if (vCambios) {
                            oIncidenciaTipoDAO = new IncidenciaTipoDAO(ReplicaService.this);
                            oIncidenciaTipoDAO.open();
                            oIncidenciaTipoDAO.delIncidenciasTipo();
                            for (int i = 0; i < jArray.length(); i++) {

                                oIncidenciaTipo = new IncidenciaTipo();

                                //Cogemos un elemento (un objeto JSON dentro del array de JSON)
                                JSONObject jOb = jArray.getJSONObject(i);

                                // Each item must carry Id, IdTipo, IdNivel, Descripcion and
                                // GrupoInc; a missing key throws JSONException and the whole
                                // attempt is repeated after 60 seconds.
                                oIncidenciaTipo.setIdServidor(jOb.getInt("Id"));
                                oIncidenciaTipo.setIdTipo(jOb.getInt("IdTipo"));
                                oIncidenciaTipo.setIdNivel(jOb.getInt("IdNivel"));
                                oIncidenciaTipo.setDescripcion(jOb.getString("Descripcion"));
                                oIncidenciaTipo.setGrupoInc(jOb.getString("GrupoInc"));
                                oIncidenciaTipoDAO.addIncidenciaTipo(oIncidenciaTipo);
                            }
                            oIncidenciaTipoDAO.close();
                        }
                    }
                    //endregion

                    //region Parametros
                    url = new URL(Tags.WebService + "GetParametros/?ClaveChofer=" + IdChofer);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    if (con.getResponseCode() != -1) {
                        in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        respuesta = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            respuesta.append(inputLine);
                        }
                        in.close();

                        res = respuesta.toString();
                        res = res.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                        res = res.replace("</string>", "");

                        //Cogemos el objeto JSON
                        JSONObject jObj = new JSONObject(res);

                        //Cogemos el objeto
                        jObj = jObj.getJSONObject("Config");

                        // Each setting is written to Parametros only when the server value differs
                        // from the stored one.
                        if (jObj.getInt("ModoEntregaAlbaranes") != oParametros.getInt(getApplicationContext(), Parametros.TipoI.ModoEntregaAlbaranes)) {
                            oParametros.setInt(getApplicationContext(), Parametros.TipoI.ModoEntregaAlbaranes, jObj.getInt("ModoEntregaAlbaranes"));
                        }
                        if (jObj.getInt("ModoUsoGPS") != oParametros.getInt(getApplicationContext(), Parametros.TipoI.ModoUsoGPS)) {
                            oParametros.setInt(getApplicationContext(), Parametros.TipoI.ModoUsoGPS, jObj.getInt("ModoUsoGPS"));
                        }
                        if (jObj.getInt("PermiteEscanerAlbaran") != oParametros.getInt(getApplicationContext(), Parametros.TipoI.PermiteEscanerAlbaran)) {
                            oParametros.setInt(getApplicationContext(), Parametros.TipoI.PermiteEscanerAlbaran, jObj.getInt("PermiteEscanerAlbaran"));
                        }
                    }

                    //endregion

                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String TokenNotificacion = task.getResult();
                            // Only a successful fetch passes its token on to
                            // MyFirebaseMessagingService for sending to the server.
                            MyFirebaseMessagingService.EnviarTokenServidor(TokenNotificacion, getApplicationContext());
                        }
                    });

                    // Reached only when both requests finished without IOException or
                    // JSONException; break leaves the loop without the sleep below.
                    vOk = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Ejecutando is checked only after this sleep, so a stop can take up to a minute
                // to end this thread.
                if (vOk == false) {
                    try {
                        TimeUnit.SECONDS.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Main replication loop. Each pass sends pending records, removes photo files, fetches
     * services, then waits 60 seconds unless a broadcast ends the wait early. vOrigen marks the
     * stage reached, so a failure report says where the pass stopped.
     */
    Runnable oRunnable = new Runnable() {
        @Override
        public void run() {

            Parametros oParametros = new Parametros();
            // Read once when the thread starts; a later change of driver in Parametros is not seen
            // until the service is created again.
            IdChofer = oParametros.getString(getApplicationContext(), Parametros.TipoS.IdChofer);

            // Set when the thread starts, unless action 1 or onDestroy has already cleared it; they
            // end the loop after the current pass and wait.
            if (Ejecutando == null) Ejecutando = true;

            // Stage marker, reset to 0 each pass and raised as the pass advances. It is copied
            // into the reason given to ControlSinInternet; for example, a failure to connect for
            // the services request gives "IOE:7 " followed by the exception message.
            int vOrigen = 0;
            // Declared outside the loop and reassigned each pass, so ControlSinInternet sees the
            // notifications list loaded by the latest pass that got that far.
            List<Comunicar> ListComunicar = new ArrayList<>();
            List<Comunicar> ListComunicarEnviar = new ArrayList<>();
            List<Comunicar> ListComunicarIncidencia = new ArrayList<>();
            List<Comunicar> ListComunicarServicio = new ArrayList<>();
            List<Comunicar> ListComunicarNotificaciones = new ArrayList<>();
            List<Comunicar> ListComunicarBultos = new ArrayList<>();
            List<Comunicar> ListComunicarPtesBorrar = new ArrayList<>();

            // Checked once per pass, after the wait; it is true here unless a stop has arrived.
            while (Ejecutando) {

                try {
                    vOrigen = 0;

                    // Runs before any network work, so the gap since the previous pass is measured
                    // even when this pass fails.
                    ControlProgramaDesconectado();

                    SharedPreferences PreferenciasAjustes = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                    ComunicarDAO oComunicarDAO = new ComunicarDAO(ReplicaService.this);

                    oComunicarDAO.open();
                    // Pending records by class: 1 goes to SetRealizado, 2 to SetIncidencia, 8 to
                    // SetServicioLeido, 9 to SetNotificacion, 10 to SetBultoLeido, and 3, 4 and 11
                    // are merged into one list for Comunicar2BL.
                    ListComunicar = oComunicarDAO.getComunicarPtes(1);
                    ListComunicarIncidencia = oComunicarDAO.getComunicarPtes(2);
                    ListComunicarServicio = oComunicarDAO.getComunicarPtes(8);
                    ListComunicarNotificaciones = oComunicarDAO.getComunicarPtes(9);
                    ListComunicarBultos = oComunicarDAO.getComunicarPtes(10);
                    ListComunicarEnviar = oComunicarDAO.getComunicarPtes(3);
                    ListComunicarEnviar.addAll(oComunicarDAO.getComunicarPtes(4));
                    ListComunicarEnviar.addAll(oComunicarDAO.getComunicarPtes(11));
                    // Records whose Valor is the path of a file to delete; they are handled right
                    // after Comunicar2BL.
                    ListComunicarPtesBorrar = oComunicarDAO.getFotosPtesBorrar();
                    // The lists are snapshots; records added after this point wait for the next
                    // pass.
                    oComunicarDAO.close();

                    vOrigen = 1;
                    // The version is asked for only while the static VersionApkServer is 0. A
                    // parsed non-zero value, or -1 after a parse failure, makes it non-zero, after
                    // which this request is skipped for as long as the static value lasts.
                    if (Tags.VersionApkServer == 0) {
                        // VERSION_CODE tells the server which build is running.
                        URL url = new URL(Tags.WebService + "GetVersionApk/?ClaveChofer=" + IdChofer + "&VersionActual=" + BuildConfig.VERSION_CODE);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        if (con.getResponseCode() != -1) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer respuesta = new StringBuffer();
                            while ((inputLine = in.readLine()) != null) {
                                respuesta.append(inputLine);
                            }
                            in.close();

                            String res = respuesta.toString();
                            // Strips the serialized-int wrapper and line breaks so only the digits
                            // reach parseInt.
                            res = res.replace("<int xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                            res = res.replace("</int>", "");
                            res = res.replace("\n", "");
                            if (res != "") {
                                try {
                                    Tags.VersionApkServer = Integer.parseInt(res);
                                    if (Tags.VersionApkServer > 0) {
                                        // The activity is told only when the server returns a
                                        // positive version different from this build's.
                                        if (Tags.VersionApkServer != BuildConfig.VERSION_CODE) {
                                            sendBroadcast();
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    Tags.VersionApkServer = -1;
                                }
                            }
                        }
                    }

                    // Classes 3, 4 and 11 are handed over together, and ComunicarTodo runs before
                    // the one-by-one sends below.
                    Comunicar2BL oComunicar2BL = new Comunicar2BL(ListComunicarEnviar, IdChofer);
                    oComunicar2BL.ComunicarTodo();
                    // Each file is deleted if present and its record removed whether or not the
                    // file existed; a failure on one item is swallowed so the rest are still
                    // processed.
                    for (Comunicar oItem : ListComunicarPtesBorrar) {
                        try {
                            File fileTmp = new File(oItem.getValor());
                            if (fileTmp.exists()) {
                                fileTmp.delete();
                            }
                            // The DAO was closed after loading, so each delete reopens it.
                            oComunicarDAO.open();
                            oComunicarDAO.delComunicar(oItem.getId());
                            oComunicarDAO.close();
                        } catch (Exception e) {

                        }
                    }
                    vOrigen = 2;
                    // Each of the next five loops follows one pattern: skip records already
                    // confirmed, send one GET, and mark the record confirmed when the body is
                    // "true". Any other body leaves it pending for the next pass, and an
                    // IOException ends the whole pass.
                    for (Comunicar oComunicar : ListComunicarIncidencia) {
                        if (oComunicar.getIdEstado() == 2) {
                            continue;
                        }

                        // Only the description is URL encoded; the numeric ids and IdChofer are
                        // inserted as they are.
                        String vMensaje = URLEncoder.encode(oComunicar.getValor(), "utf-8");
                        // Each placeholder appears once in the template, so each replace fills one
                        // slot; IdTipoIncidencia takes the record's IdObjeto.
                        String vParametrosURL = "SetIncidencia/?IdServidor={IdServidor}&IdTipoIncidencia={IdTipoIncidencia}&ClaveChofer={ClaveChofer}&Descripcion={Descripcion}"
                                .replace("{IdServidor}", oComunicar.getIdServidor() + "")
                                .replace("{IdTipoIncidencia}", oComunicar.getIdObjeto() + "")
                                .replace("{ClaveChofer}", IdChofer)
                                .replace("{Descripcion}", vMensaje);
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        if (con.getResponseCode() != -1) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer respuesta = new StringBuffer();
                            while ((inputLine = in.readLine()) != null) {
                                respuesta.append(inputLine);
                            }
                            in.close();

                            String res = respuesta.toString();
                            // Strips the serialized-boolean wrapper and line breaks so the body
                            // can be compared with "true".
                            res = res.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                            res = res.replace("</boolean>", "");
                            res = res.replace("\n", "");
                            // Only the exact lowercase body true confirms; false, an empty body or
                            // anything else leaves IdEstado unchanged.
                            if (res.equals("true")) {
                                GuardarConfirmado(oComunicarDAO, oComunicar);
                            }
                        }
                    }

                    vOrigen = 3;
                    for (Comunicar oComunicar : ListComunicarServicio) {
                        if (oComunicar.getIdEstado() == 2) {
                            continue;
                        }

                        // Only the server id and the driver key are sent; the record's Campo and
                        // Valor are not used here.
                        String vParametrosURL = "SetServicioLeido/?IdServidor={IdServidor}&ClaveChofer={ClaveChofer}"
                                .replace("{IdServidor}", oComunicar.getIdServidor() + "")
                                .replace("{ClaveChofer}", IdChofer);
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        if (con.getResponseCode() != -1) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer respuesta = new StringBuffer();
                            while ((inputLine = in.readLine()) != null) {
                                respuesta.append(inputLine);
                            }
                            in.close();
                            String res = respuesta.toString();
                            res = res.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                            res = res.replace("</boolean>", "");
                            res = res.replace("\n", "");
                            if (res.equals("true")) {
                                GuardarConfirmado(oComunicarDAO, oComunicar);
                            }
                        }
                    }

                    vOrigen = 4;
                    for (Comunicar oComunicar : ListComunicarBultos) {
                        if (oComunicar.getIdEstado() == 2) {
                            continue;
                        }

                        // For this call the IdServidor parameter is filled from the record's
                        // IdObjeto. The read code in Valor is URL encoded.
                        String vParametrosURL = "SetBultoLeido/?IdServidor={IdServidor}&Campo={Campo}&Valor={Valor}&ClaveChofer={ClaveChofer}"
                                .replace("{IdServidor}", oComunicar.getIdObjeto() + "")
                                .replace("{Campo}", oComunicar.getCampo() + "")
                                .replace("{Valor}", URLEncoder.encode(oComunicar.getValor() + "", "utf-8"))
                                .replace("{ClaveChofer}", IdChofer);
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        if (con.getResponseCode() != -1) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer respuesta = new StringBuffer();
                            while ((inputLine = in.readLine()) != null) {
                                respuesta.append(inputLine);
                            }
                            in.close();

                            String res = respuesta.toString();
                            res = res.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                            res = res.replace("</boolean>", "");
                            res = res.replace("\n", "");
                            if (res.equals("true")) {
                                GuardarConfirmado(oComunicarDAO, oComunicar);
                            }
                        }
                    }

                    // These class 1 records have no stage of their own: vOrigen stays 4 from the
                    // previous loop, so a failure here is reported as stage 4.
                    for (Comunicar oComunicar : ListComunicar) {
                        if (oComunicar.getIdEstado() == 2) {
                            continue;
                        }

                        // ClaveChofer carries the driver key and the operation id joined by a
                        // pipe, so key 15 and operation 3 give 15|3. Fecha is the record's Valor,
                        // inserted without URL encoding.
                        String vParametrosURL = "SetRealizado/?IdServidor={IdServidor}&ClaveChofer={ClaveChofer}&Fecha={Fecha}"
                                .replace("{IdServidor}", oComunicar.getIdServidor() + "")
                                .replace("{ClaveChofer}", IdChofer + "|" + oComunicar.getIdOperacion())
                                .replace("{Fecha}", oComunicar.getValor() + "");
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        if (con.getResponseCode() != -1) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer respuesta = new StringBuffer();
                            while ((inputLine = in.readLine()) != null) {
                                respuesta.append(inputLine);
                            }
                            in.close();

                            String res = respuesta.toString();
                            res = res.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                            res = res.replace("</boolean>", "");
                            res = res.replace("\n", "");
                            if (res.equals("true")) {
                                GuardarConfirmado(oComunicarDAO, oComunicar);
                            }
                        }
                    }

                    vOrigen = 5;
                    for (Comunicar oComunicar : ListComunicarNotificaciones) {
                        if (oComunicar.getIdEstado() == 2) {
                            continue;
                        }

                        // Campo is URL encoded because it can hold a timestamp, a pipe and a
                        // free-text reason, as built by ControlSinInternet; Valor is sent
                        // unencoded.
                        String vMensaje = URLEncoder.encode(oComunicar.getCampo() + "", "utf-8");
                        String vParametrosURL = "SetNotificacion/?IdTipo={IdTipo}&Campo={Campo}&Valor={Valor}&ClaveChofer={ClaveChofer}"
                                .replace("{ClaveChofer}", IdChofer)
                                .replace("{IdTipo}", oComunicar.getIdTipo() + "")
                                .replace("{Campo}", vMensaje)
                                .replace("{Valor}", oComunicar.getValor() + "");
                        URL url = new URL(Tags.WebService + vParametrosURL);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        if (con.getResponseCode() != -1) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer respuesta = new StringBuffer();
                            while ((inputLine = in.readLine()) != null) {
                                respuesta.append(inputLine);
                            }
                            in.close();
                            String res = respuesta.toString();
                            res = res.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                            res = res.replace("</boolean>", "");
                            res = res.replace("\n", "");
                            if (res.equals("true")) {
                                GuardarConfirmado(oComunicarDAO, oComunicar);
                            }
                        }
                    }

                    vOrigen = 6;
                    // IdCambio saved by the last services update that brought changes, or 0 when
                    // none has been stored.
                    long vIdCambio = PreferenciasAjustes.getLong("IdCambio", 0);
                    vOrigen = 7;
                    URL url = new URL(Tags.WebService + "getservicios/?ClaveChofer=" + IdChofer + "&IdCambio=" + vIdCambio);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    // Only -1 counts as no response; it is reported as "Sin response 8".
                    int vRespuesta = con.getResponseCode();
                    vOrigen = 8;
                    if (vRespuesta != -1) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));

                        String inputLine;
                        StringBuffer respuesta = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            respuesta.append(inputLine);
                        }
                        in.close();

                        String res = respuesta.toString();
                        res = res.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                        res = res.replace("</string>", "");
                        //Cogemos el objeto JSON
                        JSONObject jObj = new JSONObject(res);
                        vOrigen = 9;
                        //Cogemos el array de JSON
                        JSONArray jArray = jObj.getJSONArray("list");
                        Boolean vCambios = jObj.getBoolean("Cambios");
                        // Read before any local change; it is saved to preferences further down,
                        // and only when Cambios is true.
                        vIdCambio = jObj.getLong("IdCambio");
                        vOrigen = 10;
                        SharedPreferences.Editor Ajustes = PreferenciasAjustes.edit();
                        // A parsed reply counts as being online again, so the outage timer used by
                        // ControlSinInternet starts over.
                        Ajustes.putLong("TiempoUltimoInternet", 0);
                        Ajustes.commit();

                        vOrigen = 11;
                        // Confirmed records are deleted only after the services request has been
                        // answered and parsed. If a pass fails before this point, items already
                        // confirmed stay in the table with IdEstado 2 and are not sent again.
                        oComunicarDAO.open();
                        // Every list is swept for records marked 2, whether they were confirmed in
                        // this pass or in an earlier pass that failed later.
                        for (int i = 0; i < ListComunicarEnviar.size(); i++) {
                            if (ListComunicarEnviar.get(i).getIdEstado() == 2) {
                                oComunicarDAO.delComunicar(ListComunicarEnviar.get(i).getId());
                            }
                        }
                        for (int i = 0; i < ListComunicar.size(); i++) {
                            if (ListComunicar.get(i).getIdEstado() == 2) {
                                oComunicarDAO.delComunicar(ListComunicar.get(i).getId());
                            }
                        }
                        for (int i = 0; i < ListComunicarIncidencia.size(); i++) {
                            if (ListComunicarIncidencia.get(i).getIdEstado() == 2) {
                                oComunicarDAO.delComunicar(ListComunicarIncidencia.get(i).getId());
                            }
                        }
                        for (int i = 0; i < ListComunicarServicio.size(); i++) {
                            if (ListComunicarServicio.get(i).getIdEstado() == 2) {
                                oComunicarDAO.delComunicar(ListComunicarServicio.get(i).getId());
                            }
                        }
                        for (int i = 0; i < ListComunicarNotificaciones.size(); i++) {
                            if (ListComunicarNotificaciones.get(i).getIdEstado() == 2) {
                                oComunicarDAO.delComunicar(ListComunicarNotificaciones.get(i).getId());
                            }
                        }
                        for (int i = 0; i < ListComunicarBultos.size(); i++) {
                            if (ListComunicarBultos.get(i).getIdEstado() == 2) {
                                oComunicarDAO.delComunicar(ListComunicarBultos.get(i).getId());
                            }
                        }
                        oComunicarDAO.close();

                        // When Cambios is false the local services and the stored IdCambio are
                        // left as they are.
                        if (vCambios) {
                            ServicioDAO oServicioDAO = new ServicioDAO(ReplicaService.this);
                            oServicioDAO.open();
                            // delServiciosAyer runs before delServicios on every update that
                            // brings changes; the array is then inserted in its given order.
                            oServicioDAO.delServiciosAyer();
                            List<Servicio> ListServiciosAdd = new ArrayList<>();
                            oServicioDAO.delServicios();
                            vOrigen = 12;
                            // Every key read below must exist. A missing one throws JSONException
                            // after the table was emptied; the stored IdCambio is then not
                            // advanced, so the next pass asks again from the old value.
                            for (int i = 0; i < jArray.length(); i++) {
                                //Cogemos un elemento (un objeto JSON dentro del array de JSON)
                                JSONObject jOb = jArray.getJSONObject(i);

                                Servicio oServicio = new Servicio();

                                oServicio.setIdServidor(jOb.getInt("Id"));
                                oServicio.setNumero(jOb.getString("Numero"));
                                oServicio.setPoblacion(jOb.getString("Poblacion"));
                                oServicio.setRotulo(jOb.getString("Rotulo"));
                                oServicio.setDireccion(jOb.getString("Direccion"));
                                oServicio.setBultos(jOb.getInt("Bultos"));
                                oServicio.setKilos(jOb.getDouble("Kilos"));
                                oServicio.setVolumen(jOb.getDouble("Volumen"));
                                oServicio.setReembolso(jOb.getDouble("Reembolso"));
                                oServicio.setDebidos(jOb.getDouble("Debidos"));
                                oServicio.setTelefono(jOb.getString("Telefono"));
                                oServicio.setIdEstado(jOb.getInt("IdEstado"));
                                oServicio.setIdTipo(jOb.getInt("IdTipo"));
                                oServicio.setFranja(jOb.getString("Franja"));
                                oServicio.setHorario(jOb.getString("Horario"));
                                oServicio.setNotas(jOb.getString("Notas"));
                                oServicio.setMedidas(jOb.getString("Medidas"));
                                oServicio.setOrden(jOb.getInt("Orden"));
                                oServicio.setNombre2(jOb.getString("Nombre2"));
                                oServicio.setDireccion2(jOb.getString("Direccion2"));
                                oServicio.setCodPostal2(jOb.getString("CodPostal2"));
                                oServicio.setNacion2(jOb.getString("Nacion2"));
                                oServicio.setPoblacion2(jOb.getString("Poblacion2"));
                                oServicio.setProvincia2(jOb.getString("Provincia2"));
                                oServicio.setTelefono2(jOb.getString("Telefono2"));
                                oServicio.setIdCambio(jOb.getInt("IdCambio"));
                                oServicio.setLatitud(jOb.getDouble("Latitud"));
                                oServicio.setLongitud(jOb.getDouble("Longitud"));
                                oServicio.setNombre3(jOb.getString("Nombre3"));
                                oServicio.setDireccion3(jOb.getString("Direccion3"));
                                oServicio.setCodPostal3(jOb.getString("CodPostal3"));
                                oServicio.setNacion3(jOb.getString("Nacion3"));
                                oServicio.setPoblacion3(jOb.getString("Poblacion3"));
                                oServicio.setProvincia3(jOb.getString("Provincia3"));
                                oServicio.setTelefono3(jOb.getString("Telefono3"));
                                oServicio.setOrdenante(jOb.getString("Ordenante"));
                                oServicio.setGrupoInc(jOb.getString("GrupoInc"));
                                oServicio.setRef(jOb.getString("Ref"));
                                oServicio.setLecturaBultosEntrega(jOb.getInt("LecturaBultosEntrega"));
                                oServicio.setEntregaFirma(jOb.getInt("EntregaFirma"));
                                oServicio.setCodBultos(jOb.getString("CodBultos"));
                                oServicio.setOriNombre(jOb.getString("OriNombre"));
                                oServicioDAO.addServicio(oServicio);
                            }
                            oServicioDAO.close();
                            // IdCambio is stored only after every service was inserted, so the
                            // next request continues from this reply.
                            vOrigen = 13;
                            SharedPreferences.Editor Ajustes2 = PreferenciasAjustes.edit();
                            Ajustes2.putLong("IdCambio", vIdCambio);
                            Ajustes2.commit();
                            vOrigen = 14;
                            // A pending action 2 is cleared before the broadcast below, so the
                            // check after the try does not broadcast a second time.
                            if (IdAccion == 2) {
                                IdAccion = 0;
                            }
                            // Tells the activity that the service list was replaced.
                            sendBroadcast();
                        }
                    } else {
                        // No hay internet
                        ControlSinInternet(ListComunicarNotificaciones, "Sin response " + vOrigen);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Connection and read failures from any stage end the pass here. The reason is
                    // "IOE:", the stage number and the exception message, and ControlSinInternet
                    // cuts it to 200 characters.
                    ControlSinInternet(ListComunicarNotificaciones, "IOE:" + vOrigen + " " + e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed or incomplete JSON in any reply is treated like an outage, with
                    // the prefix "JSE:".
                    ControlSinInternet(ListComunicarNotificaciones, "JSE:" + vOrigen + " " + e.getMessage());
                }
                // Answers an action 2 request even when the pass failed or brought no changes, so
                // the activity hears back after the pass.
                if (IdAccion == 2) {
                    IdAccion = 0;
                    sendBroadcast();
                }

                try {
                    // Resetting here discards a wake-up that arrived during the pass; only a
                    // broadcast received during the wait ends it early. For example, a broadcast
                    // 23 seconds into the wait sets vEspera to 60, the sleep ending at 25 seconds
                    // adds 5, and 65 ends the loop.
                    vEspera = 0;

                    while (vEspera < 60) {
                        TimeUnit.SECONDS.sleep(5);
                        vEspera += 5;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // A record the server confirmed is saved with IdEstado 2 at once, so a pass that fails
        // later does not send it again.
        void GuardarConfirmado(ComunicarDAO oComunicarDAO, Comunicar oComunicar) {
            oComunicar.setIdEstado(2);
            // Opens and closes the DAO itself, because the caller's DAO is kept closed between
            // uses.
            oComunicarDAO.open();
            oComunicarDAO.setComunicar(oComunicar);
            oComunicarDAO.close();
        }

        // Tracks how long requests have been failing through TiempoUltimoInternet in the Ajustes
        // preferences. The first failure of an outage stores the current time, and a parsed
        // services reply sets it back to 0.
        void ControlSinInternet(List<Comunicar> ListComunicarNotificaciones, String pMotivo) {
            ComunicarDAO oComunicarDAO = new ComunicarDAO(ReplicaService.this);
            SharedPreferences PreferenciasAjustes = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
            long vTiempoUltimoInternet = PreferenciasAjustes.getLong("TiempoUltimoInternet", 0);
            if (vTiempoUltimoInternet == 0) {
                SharedPreferences.Editor AjustesEdit = PreferenciasAjustes.edit();
                AjustesEdit.putLong("TiempoUltimoInternet", System.currentTimeMillis());
                AjustesEdit.commit();
            } else {
                // Milliseconds elapsed since the first failure of the current outage.
                long vTiempoActual = System.currentTimeMillis() - vTiempoUltimoInternet;
                // Past ten minutes, each further failure writes the outage length. For example, a
                // first failure at T and another at T plus 11 minutes give 660000, which is over
                // 600000, so a record gets Valor 660000.
                if (vTiempoActual > 600000) { // 10 minutos sin Internet
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
                    Date date = new Date();
                    String vCampo = sdf.format(date);
                    Comunicar oComunicarNotificacion = null;
                    // Every type 3 notification in this pass's list gets the new elapsed time; its
                    // Campo, with the original timestamp, is kept.
                    for (int i = 0; i < ListComunicarNotificaciones.size(); i++) {
                        if (ListComunicarNotificaciones.get(i).getIdTipo() == 3) {
                            oComunicarNotificacion = ListComunicarNotificaciones.get(i);
                            oComunicarNotificacion.setValor(String.valueOf(vTiempoActual));
                            oComunicarDAO.open();
                            oComunicarDAO.setComunicar(oComunicarNotificacion);
                            oComunicarDAO.close();
                        }
                    }
                    // A new record is added only when the list held no type 3 record, so each call
                    // adds at most one.
                    if (oComunicarNotificacion == null) {
                        oComunicarNotificacion = new Comunicar();
                        oComunicarNotificacion.setIdClase(9);
                        oComunicarNotificacion.setIdTipo(3);
                        // The reason is cut to 200 characters. Campo becomes the 14-character
                        // timestamp (day, month, four-digit year, hours, minutes, seconds), a pipe
                        // and the reason.
                        String vDescripcion = pMotivo.length() > 200 ? pMotivo.substring(0, 200) : pMotivo;
                        oComunicarNotificacion.setCampo(vCampo + "|" + vDescripcion);
                        oComunicarNotificacion.setValor(String.valueOf(vTiempoActual));
                        // IdEstado 1 is not the confirmed value 2, so the notifications loop does
                        // not skip it.
                        oComunicarNotificacion.setIdEstado(1);
                        oComunicarDAO.open();
                        oComunicarDAO.addComunicar(oComunicarNotificacion);
                        oComunicarDAO.close();
                    }
                }
            }
        }

        // Measures the time since the previous pass through TiempoUltimoUso in Ajustes and stores
        // the current time for the next pass. For example, a stored 1000000 and a current 1420000
        // give a gap of 420000, over 300000, so a class 9, type 1 notification is added with Valor
        // 420000.
        void ControlProgramaDesconectado() {
            long vTiempoActual;
            SharedPreferences PreferenciasAjustes = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
            long vTiempoUltimoUso = PreferenciasAjustes.getLong("TiempoUltimoUso", 0);
            vTiempoActual = System.currentTimeMillis();
            // A stored 0 means no earlier pass was recorded, so the first run reports nothing.
            if (vTiempoUltimoUso > 0) {

                long vTiempoProceso = vTiempoActual - vTiempoUltimoUso;
                if (vTiempoProceso > 300000) { // 5 minutos desde el último uso
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
                    Date date = new Date();
                    String vCampo = sdf.format(date);
                    Comunicar oComunicarNotificacion = new Comunicar();
                    oComunicarNotificacion.setIdClase(9);
                    oComunicarNotificacion.setIdTipo(1);
                    // Campo holds only the timestamp here, with no pipe or reason, unlike the type
                    // 3 record.
                    oComunicarNotificacion.setCampo(vCampo);
                    oComunicarNotificacion.setValor(String.valueOf(vTiempoProceso));
                    oComunicarNotificacion.setIdEstado(1);
                    ComunicarDAO oComunicarDAO = new ComunicarDAO(ReplicaService.this);
                    oComunicarDAO.open();
                    oComunicarDAO.addComunicar(oComunicarNotificacion);
                    oComunicarDAO.close();
                }
            }

            // Written on every call, so each gap is measured from the previous pass only.
            SharedPreferences.Editor Ajustes = PreferenciasAjustes.edit();
            Ajustes.putLong("TiempoUltimoUso", vTiempoActual);
            Ajustes.commit();

        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later a notification channel is created and the service enters the
        // foreground with id 1 and an empty notification; earlier versions run it as a plain
        // started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "garvifen_notificacion_02";
            String channelName = "Envío datos servicios";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("")
                    .setContentText("")
                    .setGroup("es.garvifen.garvifen.SERVICIOS")
                    .build();
            startForeground(1, notification);
        }

        if (serviceReceiver != null) {
            IntentFilter Filtro = new IntentFilter();
            Filtro.addAction(Tags.ACTION_STRING_SERVICE);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and
            // Tags.ACTION_STRING_SERVICE is the only action handled.
            ContextCompat.registerReceiver(this, serviceReceiver, Filtro, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The main loop and the parameter download run in parallel; neither waits for the other,
        // and both write IdChofer.
        myThread = new Thread(oRunnable);
        myThread.start();
        Thread myThread2 = new Thread(oRunnable2);
        myThread2.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start requests and broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops further actions. Setting vEspera and Ejecutando then ends an
        // ongoing wait at its next five-second tick; a pass still running finishes, waits its full
        // pause, then exits. oRunnable2 exits at its next check.
        unregisterReceiver(serviceReceiver);
        vEspera = 60;
        Ejecutando = false;
    }

    /**
     * App-restricted broadcast to the activity's action. It is sent when the server reports a
     * different app version, after a services update, and to answer action 2.
     */
    private void sendBroadcast() {
        Intent Actualizar = new Intent();
        Actualizar.setAction(Tags.ACTION_STRING_ACTIVITY);
        Actualizar.setPackage(getPackageName());
        sendBroadcast(Actualizar);
    }

    /**
     * Seconds already waited in the current pause; the loop raises it, while the receiver and
     * onDestroy set it to 60 to end the pause.
     */
    volatile int vEspera;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after killing it; the new instance
        // runs onCreate and so starts new threads. The intent itself is not read.
        return START_STICKY;
    }
}
