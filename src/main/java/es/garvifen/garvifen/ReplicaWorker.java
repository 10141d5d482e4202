/*
 * Runs one replication pass in the background, reporting two flags to whoever observes the work.
 * The pass uploads locally queued records, deletes photo files marked for removal and downloads
 * the service list. doWork zeroes the flags, calls Comunicar and returns them as output data:
 * Refrescar when the service list was replaced, VersionApk when the server names another app
 * version. Comunicar reads every pending list before sending anything. It removes sent records
 * only after the download reply has parsed, so an earlier network or JSON failure leaves them for
 * the next run.
 */
package es.garvifen.garvifen;

import Adapters.Comunicar2BL;
import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplicaWorker extends Worker {

    public ReplicaWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Output flags for one pass, each 0 or 1; they are fields so Comunicar can set them and doWork
     * can read them afterwards.
     */
    int Refrescar, VersionApk;
    @NonNull
    @Override
    public Result doWork() {


        Refrescar = 0;
        VersionApk = 0;
        Comunicar();

        // The result is success even when Comunicar caught a network or JSON error; for example, a
        // changed service list on a current build gives Refrescar=1 and VersionApk=0.
        Data salida = new Data.Builder().putInt("Refrescar", Refrescar).putInt("VersionApk", VersionApk).build();
        return Result.success(salida);
    }

    private void Test() {
        for (int i = 0; i < 10; i++) {
            Log.d("Ejemplo", "Trabajando" + i);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Result.failure();
            }
        }
    }


    /**
     * Any IOException or JSONException jumps to the catches at the bottom and skips every later
     * step, including the cleanup of sent records.
     */
    private void Comunicar() {

        Parametros parametros = new Parametros();
        String idChofer = parametros.getString(getApplicationContext(), Parametros.TipoS.IdChofer);

        try {

            List<Comunicar> pendientesRealizados = new ArrayList<>();
            List<Comunicar> pendientesIncidencias = new ArrayList<>();
            List<Comunicar> pendientesBultos = new ArrayList<>();
            List<Comunicar> pendientesFotos = new ArrayList<>();
            List<Comunicar> pendientesNotificaciones = new ArrayList<>();
            List<Comunicar> pendientesLeidos = new ArrayList<>();

            // Ajustes holds IdCambio, the change marker saved after the last replaced service
            // list, and TiempoUltimoInternet.
            SharedPreferences ajustes = getApplicationContext().getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

            //Comunicar al web service las cosas pendientes
            ComunicarDAO comDao = new ComunicarDAO(getApplicationContext());
            // The DAO is closed again before any network call and reopened for each later database
            // step.
            comDao.open();

            // Pending entries are read by type code. Codes 3, 4 and 11 all end up in the same
            // photo list.
            pendientesRealizados = comDao.getComunicarPtes(1);
            pendientesIncidencias = comDao.getComunicarPtes(2);
            pendientesLeidos = comDao.getComunicarPtes(8);
            pendientesNotificaciones = comDao.getComunicarPtes(9);
            pendientesBultos = comDao.getComunicarPtes(10);
            pendientesFotos = comDao.getComunicarPtes(3);
            // addAll appends to the list returned for code 3, so the photo list holds codes 3, 4
            // and 11 in that order.
            pendientesFotos.addAll(comDao.getComunicarPtes(4));
            pendientesFotos.addAll(comDao.getComunicarPtes(11));

            List<Comunicar> fotosPtesBorrar = comDao.getFotosPtesBorrar();

            comDao.close();

            // The server version is cached in the static Tags.VersionApkServer, so once it holds a
            // non-zero value this request is not made again while the process lives; an empty
            // reply leaves it at 0.
            if (Tags.VersionApkServer == 0) {
                // The server value is compared below against the version this build reports.
                URL url = new URL(Tags.WebService + "GetVersionApk/?ClaveChofer="+ idChofer + "&VersionActual=" + BuildConfig.VERSION_CODE);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                try {
                    int status = connection.getResponseCode();
                    // An HTTP error status makes getInputStream throw; the inner catch logs it and
                    // the pass goes on without a version result.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null){
                        stringBuffer.append(line);
                    }
                    reader.close();

                    String respuesta = stringBuffer.toString();
                    // Example: a reply <int ...>57</int> becomes 57, and with this build at
                    // version 56 the check below sets VersionApk to 1.
                    respuesta = respuesta.replace("<int xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                    respuesta = respuesta.replace("</int>", "");
                    respuesta = respuesta.replace("\n", "");


                    if (!respuesta.equals("")) {
                        try
                        {
                            Tags.VersionApkServer = Integer.parseInt(respuesta);

                            // Only a positive server version other than this build's sets VersionApk. A
                            // reply of 0 keeps VersionApkServer at 0, so the check repeats on the
                            // next run.
                            if (Tags.VersionApkServer > 0 && Tags.VersionApkServer != BuildConfig.VERSION_CODE) {
                                VersionApk = 1;
                            }
                        }
                        catch(NumberFormatException ex)
                        {
                            // -1 marks an unreadable reply; being non-zero, it stops the request
                            // on later runs and never sets VersionApk.
                            Tags.VersionApkServer = -1;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    connection.disconnect();

                }
            }




                // COMUNICAR
            //**************************************************************************

            new Comunicar2BL(pendientesFotos, idChofer).ComunicarTodo();
            // Like the photo list above, each list goes to its own Comunicar2BL, and any list may
            // be empty; the cleanup after the download deletes only entries of these lists whose
            // IdEstado then reads 2.
            new Comunicar2BL(pendientesIncidencias, idChofer).ComunicarTodo();
            new Comunicar2BL(pendientesLeidos, idChofer).ComunicarTodo();
            new Comunicar2BL(pendientesBultos, idChofer).ComunicarTodo();
            new Comunicar2BL(pendientesRealizados, idChofer).ComunicarTodo();
            new Comunicar2BL(pendientesNotificaciones, idChofer).ComunicarTodo();


            // Each entry's Valor is used as a file path; the record is deleted even when the file
            // was already gone.
            if (fotosPtesBorrar.size() > 0) {

                Comunicar oComunicar;
                for (Iterator<Comunicar> iComunicar = fotosPtesBorrar.iterator(); iComunicar.hasNext();) {

                    oComunicar = iComunicar.next();

                    // An exception for one entry is swallowed so the rest of the list is still
                    // processed, and that entry's record may stay for a later run.
                    try {
                        File fotoBorrar = new File(oComunicar.getValor());
                        if(fotoBorrar.exists()) {
                            fotoBorrar.delete();
                        }

                        // The DAO was closed before the uploads, so it is opened and closed around
                        // each single delete.
                        comDao.open();
                        comDao.delComunicar(oComunicar.getId());
                        comDao.close();


                    } catch (Exception e) { }

                }
            }


            //DESCARGAR SERVICIOS
            //**************************************************************************
            long IdCambio = ajustes.getLong("IdCambio", 0);

            // IdCambio is 0 until a replaced service list has stored the server's marker below.
            URL urlServicios = new URL(Tags.WebService + "getservicios/?ClaveChofer="+ idChofer + "&IdCambio=" + IdCambio);

            HttpURLConnection connection = (HttpURLConnection) urlServicios.openConnection();
            connection.setRequestMethod("GET");
            // getResponseCode returns -1 only when the reply is not valid HTTP; an error status
            // passes this test, then getInputStream throws and the pass ends in the IOException
            // catch.
            if (connection.getResponseCode() != -1) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer stringBuffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null){
                    stringBuffer.append(line);
                }
                reader.close();

                String Resultado = stringBuffer.toString();
                // Removing the serialization string wrapper leaves the JSON object parsed below,
                // with keys list, Cambios and IdCambio.
                Resultado = Resultado.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                Resultado = Resultado.replace("</string>", "");

                // POPULATE SERVICIOS
                //**************************************************************************

                JSONObject jsonObject = new JSONObject(Resultado);
                // A missing list, Cambios or IdCambio key throws JSONException, ending the pass
                // before any local record is deleted.
                JSONArray jsonArray = jsonObject.getJSONArray("list");

                Boolean Cambios = jsonObject.getBoolean("Cambios");
                long NuevoIdCambio = jsonObject.getLong("IdCambio");

                SharedPreferences.Editor myEditor = ajustes.edit();

                // Reaching this point means the server answered, so TiempoUltimoInternet is reset;
                // commit writes synchronously, which is acceptable on this background thread.
                myEditor.putLong("TiempoUltimoInternet",0);
                myEditor.commit();


                comDao.open();

                //borrar las comunicaciones ya realizadas
                for (int i=0; i < pendientesFotos.size(); i++) {
                    // Example: a photo list whose states read 2, 1, 2 loses its first and third
                    // entries and keeps the second for the next run.
                    if (pendientesFotos.get(i).getIdEstado() == 2) {
                        comDao.delComunicar(pendientesFotos.get(i).getId());
                    }
                }

                for (int i=0; i < pendientesRealizados.size(); i++) {
                    if (pendientesRealizados.get(i).getIdEstado() == 2) {
                        comDao.delComunicar(pendientesRealizados.get(i).getId());
                    }
                }

                for (int i=0; i < pendientesIncidencias.size(); i++) {
                    if (pendientesIncidencias.get(i).getIdEstado() == 2) {
                        comDao.delComunicar(pendientesIncidencias.get(i).getId());
                    }
                }

                for (int i=0; i < pendientesLeidos.size(); i++) {
                    if (pendientesLeidos.get(i).getIdEstado() == 2) {
                        comDao.delComunicar(pendientesLeidos.get(i).getId());
                    }
                }

                for (int i=0; i < pendientesNotificaciones.size(); i++) {
                    if (pendientesNotificaciones.get(i).getIdEstado() == 2) {
                        comDao.delComunicar(pendientesNotificaciones.get(i).getId());
                    }
                }

                for (int i=0; i < pendientesBultos.size(); i++) {
                    if (pendientesBultos.get(i).getIdEstado() == 2) {
                        comDao.delComunicar(pendientesBultos.get(i).getId());
                    }
                }

                comDao.close();

                // When Cambios is false, the local services and the saved IdCambio stay as they
                // are and Refrescar stays 0.
                if (Cambios) {

                    ServicioDAO servDao = new ServicioDAO(getApplicationContext());
                    servDao.open();
                    // Both delete calls run before any insert; a JSONException inside the loop
                    // leaves the rows added so far and does not advance IdCambio.
                    servDao.delServiciosAyer();
                    servDao.delServicios();

                    for (int i=0; i<jsonArray.length(); i++) {

                        Servicio oServicio = new Servicio();
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                        // Each field uses a strict getter, so every key must be present; Id goes
                        // to IdServidor, and each service's IdCambio is read as an int while the
                        // overall marker is a long.
                        oServicio.setIdServidor(jsonObject1.getInt("Id"));
                        oServicio.setNumero(jsonObject1.getString("Numero"));
                        oServicio.setPoblacion(jsonObject1.getString("Poblacion"));
                        oServicio.setRotulo(jsonObject1.getString("Rotulo"));
                        oServicio.setDireccion(jsonObject1.getString("Direccion"));
                        oServicio.setBultos(jsonObject1.getInt("Bultos"));
                        oServicio.setKilos(jsonObject1.getDouble("Kilos"));
                        oServicio.setVolumen(jsonObject1.getDouble("Volumen"));
                        oServicio.setReembolso(jsonObject1.getDouble("Reembolso"));
                        oServicio.setDebidos(jsonObject1.getDouble("Debidos"));
                        oServicio.setTelefono(jsonObject1.getString("Telefono"));
                        oServicio.setIdEstado(jsonObject1.getInt("IdEstado"));
                        oServicio.setIdTipo(jsonObject1.getInt("IdTipo"));
                        oServicio.setFranja(jsonObject1.getString("Franja"));
                        oServicio.setHorario(jsonObject1.getString("Horario"));
                        oServicio.setNotas(jsonObject1.getString("Notas"));
                        oServicio.setMedidas(jsonObject1.getString("Medidas"));
                        oServicio.setOrden(jsonObject1.getInt("Orden"));

                        oServicio.setNombre2(jsonObject1.getString("Nombre2"));
                        oServicio.setDireccion2(jsonObject1.getString("Direccion2"));
                        oServicio.setCodPostal2(jsonObject1.getString("CodPostal2"));
                        oServicio.setNacion2(jsonObject1.getString("Nacion2"));
                        oServicio.setPoblacion2(jsonObject1.getString("Poblacion2"));
                        oServicio.setProvincia2(jsonObject1.getString("Provincia2"));
                        oServicio.setTelefono2(jsonObject1.getString("Telefono2"));
                        oServicio.setIdCambio(jsonObject1.getInt("IdCambio"));

                        oServicio.setLatitud(jsonObject1.getDouble("Latitud"));
                        oServicio.setLongitud(jsonObject1.getDouble("Longitud"));

                        oServicio.setNombre3(jsonObject1.getString("Nombre3"));
                        oServicio.setDireccion3(jsonObject1.getString("Direccion3"));
                        oServicio.setCodPostal3(jsonObject1.getString("CodPostal3"));
                        oServicio.setNacion3(jsonObject1.getString("Nacion3"));
                        oServicio.setPoblacion3(jsonObject1.getString("Poblacion3"));
                        oServicio.setProvincia3(jsonObject1.getString("Provincia3"));
                        oServicio.setTelefono3(jsonObject1.getString("Telefono3"));
                        oServicio.setOrdenante(jsonObject1.getString("Ordenante"));
                        oServicio.setGrupoInc(jsonObject1.getString("GrupoInc"));
                        oServicio.setRef(jsonObject1.getString("Ref"));
                        oServicio.setLecturaBultosEntrega(jsonObject1.getInt("LecturaBultosEntrega"));
                        oServicio.setEntregaFirma(jsonObject1.getInt("EntregaFirma"));
                        oServicio.setCodBultos(jsonObject1.getString("CodBultos"));

                        oServicio.setOriNombre( jsonObject1.getString("OriNombre"));

                        servDao.addServicio(oServicio);

                    }

                    servDao.close();

                    SharedPreferences.Editor myEditor2 = ajustes.edit();
                    // The marker is saved only after every service was inserted, so an interrupted
                    // insert makes the next run send the old IdCambio again.
                    myEditor2.putLong("IdCambio", NuevoIdCambio);
                    myEditor2.commit();

                    //Enviar un refrescar a la pantalla inicial
                    Refrescar = 1;
                }


            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
