/*
 * Runs in the background to refresh local data from the web service for the driver id stored in
 * Parametros. It reads the local incident-type table to pick the Obligar flag, then fetches
 * GetTiposIncidencias and rebuilds that table when the reply reports changes. Next it fetches
 * GetParametros and copies changed settings into Parametros. Last, it asks Firebase for the
 * messaging token and hands it to MyFirebaseMessagingService.EnviarTokenServidor. Both replies
 * arrive as JSON wrapped in a serialization string element, which is stripped before parsing.
 */
package es.garvifen.garvifen;

import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.IncidenciaTipo;
import BaseDatos.IncidenciaTipoDAO;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WorkManager calls doWork on a background thread, so the blocking network calls below are allowed
 * here.
 */
public class DatosInicialesWorker extends Worker
{
    public DatosInicialesWorker(Context contexto, WorkerParameters workerParams)
    {
        //activating the constructor parent
        super(contexto, workerParams);
    }

    @Override
    public Result doWork()
    {
        //SEGUNDO PLANO
        Parametros param = new Parametros();
        // Read once before the loop, so every retry sends the same driver id.
        String IdChofer = param.getString(getApplicationContext(), Parametros.TipoS.IdChofer);
        // Becomes true only when a pass reaches its last statement.
        Boolean Hecho = false;

        // The whole pass is repeated until it runs through without an IOException or
        // JSONException, so the worker gives up on a network or parse failure only when it is
        // stopped or interrupted. Any other exception leaves doWork.
        while(!Hecho && !isStopped())
        {
            try
            {
                // Sent as the Obligar query parameter: "1" only when the local incident-type table
                // has no rows, otherwise "0".
                String obligar="0";

                //IncidenciasTipos a Obligar
                IncidenciaTipoDAO databaseAccess = new IncidenciaTipoDAO(getApplicationContext());
                databaseAccess.open();
                List<IncidenciaTipo> listaIncidencias = databaseAccess.getIncidencias();
                databaseAccess.close();
                if (listaIncidencias.size() == 0){
                    obligar="1";
                }

                //IncidenciasTipos
                URL urlIncidenciasTipos = new URL(Tags.WebService + "GetTiposIncidencias/?ClaveChofer=" + IdChofer + "&Obligar=" + obligar);

                HttpURLConnection httpURLConnectionIncidencia = (HttpURLConnection) urlIncidenciasTipos.openConnection();
                httpURLConnectionIncidencia.setRequestMethod("GET");
                // getResponseCode gives -1 when the reply is not valid HTTP, and this request is
                // then skipped without failing the pass. An HTTP error status makes getInputStream
                // throw an IOException, which sends the pass to the 60-second wait.
                if (httpURLConnectionIncidencia.getResponseCode() != -1) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpURLConnectionIncidencia.getInputStream()));

                    StringBuffer response = new StringBuffer();
                    String inputLine;
                    // readLine drops line breaks, so the lines are joined with no separator.
                    while ((inputLine = input.readLine()) != null)
                        response.append(inputLine);

                    input.close();

                    // Removing the opening and closing string tags leaves the bare JSON text for
                    // JSONObject.
                    String Respuesta = response.toString().replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">","").replace("</string>","");

                    JSONObject json = new JSONObject(Respuesta);
                    JSONArray list = json.getJSONArray("list");
                    // A missing "list" or "Cambios" key throws JSONException, and the whole pass
                    // is repeated.
                    boolean cambios = json.getBoolean("Cambios");

                    // The table is rewritten only when Cambios is true; otherwise the local rows
                    // are kept, whatever "list" holds.
                    if (cambios){
                        IncidenciaTipoDAO databaseAccessIncidencias = new IncidenciaTipoDAO(getApplicationContext());
                        databaseAccessIncidencias.open();

                        // Clearing first and refilling in list order makes the table a copy of the
                        // server list. An empty list leaves the table empty, so the next run sends
                        // Obligar "1".
                        databaseAccessIncidencias.delIncidenciasTipo();
                        for(int indice=0; indice < list.length(); indice++)
                        {
                            IncidenciaTipo incidenciaTipoRow = new IncidenciaTipo();
                            JSONObject resultRow = list.getJSONObject(indice);

                            // Each entry needs the integer keys Id, IdTipo and IdNivel and the
                            // string keys Descripcion and GrupoInc; a missing key throws
                            // JSONException.
                            incidenciaTipoRow.setIdServidor(resultRow.getInt("Id"));
                            incidenciaTipoRow.setIdTipo(resultRow.getInt("IdTipo"));
                            incidenciaTipoRow.setIdNivel(resultRow.getInt("IdNivel"));
                            incidenciaTipoRow.setDescripcion(resultRow.getString("Descripcion"));
                            incidenciaTipoRow.setGrupoInc(resultRow.getString("GrupoInc"));

                            databaseAccessIncidencias.addIncidenciaTipo(incidenciaTipoRow);
                        }
                        databaseAccessIncidencias.close();
                    }
                }

                //Parametros Aplicación
                URL urlParametros = new URL(Tags.WebService + "GetParametros/?ClaveChofer=" + IdChofer);
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlParametros.openConnection();
                httpURLConnection.setRequestMethod("GET");
                if (httpURLConnection.getResponseCode() != -1) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    StringBuffer response = new StringBuffer();

                    String inputLine;
                    while ((inputLine = input.readLine()) != null)
                        response.append(inputLine);
                    input.close();
                    String Respuesta = response.toString().replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">","").replace("</string>","");

                    JSONObject json = new JSONObject(Respuesta);
                    JSONObject jsonConfig = json.getJSONObject("Config");
                    // Only ModoEntregaAlbaranes is checked for presence. ModoUsoGPS and
                    // PermiteEscanerAlbaran are read with getInt, so a reply without them throws
                    // JSONException and the pass repeats.
                    if (jsonConfig.has("ModoEntregaAlbaranes")){
                        // Each setting is written only when it differs from the stored value. For
                        // example, stored 0 and server 1 calls setInt with 1; stored 1 and server
                        // 1 writes nothing.
                        if (!(jsonConfig.getInt("ModoEntregaAlbaranes") == param.getInt(getApplicationContext(), Parametros.TipoI.ModoEntregaAlbaranes))) {
                            param.setInt(getApplicationContext(), Parametros.TipoI.ModoEntregaAlbaranes, jsonConfig.getInt("ModoEntregaAlbaranes"));
                        }
                        if (jsonConfig.getInt("ModoUsoGPS") != param.getInt(getApplicationContext(), Parametros.TipoI.ModoUsoGPS)){
                            param.setInt(getApplicationContext(), Parametros.TipoI.ModoUsoGPS, jsonConfig.getInt("ModoUsoGPS"));
                        }
                        if (!(jsonConfig.getInt("PermiteEscanerAlbaran") == param.getInt(getApplicationContext(), Parametros.TipoI.PermiteEscanerAlbaran))) {
                            param.setInt(getApplicationContext(), Parametros.TipoI.PermiteEscanerAlbaran, jsonConfig.getInt("PermiteEscanerAlbaran"));
                        }
                    }
                }

                // getToken completes asynchronously, so Hecho is set without waiting for it. The
                // listener may run after doWork has returned, and a failed token task is ignored.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    return;
                                }

                                MyFirebaseMessagingService.EnviarTokenServidor(task.getResult(), getApplicationContext());
                            }
                        });

                // Also reached when a response code was -1, because those blocks are skipped
                // rather than failing.
                Hecho = true;
            } catch (IOException exception) {
                exception.printStackTrace();
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            // Waits 60 seconds only after a failed pass. An interrupt ends the work.
            if (!Hecho){
                try
                {
                    TimeUnit.SECONDS.sleep(60);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                    // An interrupt during the wait is the only path that reports failure.
                    return Result.failure();
                }
            }
        }

        // Also returned when isStopped ends the loop before any pass has completed.
        return Result.success();
    }
}
