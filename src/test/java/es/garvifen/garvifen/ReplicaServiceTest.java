/*
 * Tests ReplicaService, which runs passes on its own thread (myThread). Each pass sends the queued
 * Comunicar records to the test server, downloads services, incident types and parameters, and
 * then broadcasts ACTION_STRING_ACTIVITY to the activity. The tests count those broadcasts and the
 * server calls to find out when a pass has ended. They steer the service with
 * ACTION_STRING_SERVICE broadcasts, whose IdAccion is 1 to stop, 2 or 3 to run another pass. The
 * service a test starts is stored in a field, so the teardown can stop it and wait for its thread
 * to end.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Adapters.Tags;
import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.IncidenciaTipoDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReplicaServiceTest extends Entorno {
    private ReplicaService servicio;

    private SharedPreferences ajustes() {
        return app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
    }

    /**
     * The Campo value is a fixed string shared by every record this helper saves.
     */
    private Comunicar guardarPendiente(int clase, long idServidor, String valor, int estado) {
        Comunicar c = comunicar(clase, idServidor, valor);
        c.setIdEstado(estado);
        c.setCampo("01012020");
        ComunicarDAO dao = new ComunicarDAO(app);
        dao.open();
        dao.addComunicar(c);
        dao.close();
        return c;
    }

    /**
     * Copies the broadcast list before counting, because the service thread can keep adding to it
     * while the test reads it.
     */
    private int avisos() {
        int n = 0;
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (Tags.ACTION_STRING_ACTIVITY.equals(i.getAction())) n++;
        return n;
    }

    /**
     * Matches "/name/" inside the call's path, which is case-sensitive: "getservicios" and
     * "GetParametros" are each counted as written.
     */
    private int llamadas(String metodo) {
        int n = 0;
        for (Map<String, String> m : new ArrayList<>(servidor.llamadas)) if (m.get("_ruta").contains("/" + metodo + "/")) n++;
        return n;
    }

    private void accion(int idAccion) {
        app.sendBroadcast(new Intent(Tags.ACTION_STRING_SERVICE).putExtra("IdAccion", idAccion));
        idle();
    }

    @After
    public void parar() throws Exception {
        // Only tests that started the service need it stopped; the others leave the field null.
        if (servicio == null) return;
        accion(1);
        assertTrue(shadowOf(servicio).isStoppedBySelf());
        // A stop that comes mid-pass is seen only after that pass's 60 s wait.
        servicio.myThread.join(75000);
        assertFalse(servicio.myThread.isAlive());
    }

    @Test
    public void unaPasadaEnviaTodoYDescargaLosServicios() throws Exception {
        // The three local settings start at 1, 1 and 0, so the values asserted after the pass (0,
        // 0, 1) show that the server's parameters replaced them.
        guardarAjustes("CH001", 1, 1, 0);
        File foto = new File(app.getFilesDir(), "foto.jpg");
        java.nio.file.Files.write(foto.toPath(), new byte[] {1, 2, 3});
        File vieja = new File(app.getFilesDir(), "vieja.jpg");
        java.nio.file.Files.write(vieja.toPath(), new byte[] {4});
        guardarPendiente(1, 501, "17122026101010", 1);
        guardarPendiente(2, 502, "Ausente", 1);
        guardarPendiente(8, 503, null, 1);
        guardarPendiente(9, 0, "", 1);
        Comunicar bulto = guardarPendiente(10, 502, "B5021", 1);
        guardarPendiente(3, 501, foto.getPath(), 1);
        // State 0 marks this photo as already handled; the pass deletes its file instead of
        // uploading it.
        guardarPendiente(3, 501, vieja.getPath(), 0);
        servidor.versionApk = 43;

        servicio = Robolectric.buildService(ReplicaService.class).create().get();
        // One pass produces two activity broadcasts, and GetParametros is called once at its end.
        esperar(() -> avisos() == 2 && llamadas("GetParametros") == 1);

        for (String m : new String[] {"SubirFoto", "SetIncidencia", "SetServicioLeido", "SetBultoLeido", "SetRealizado", "SetNotificacion"})
            assertNotNull(m, recibido(m));
        for (int clase : new int[] {1, 2, 3, 8, 9, 10}) assertTrue("clase " + clase, pendientes(clase).isEmpty());
        assertFalse(vieja.exists());
        assertEquals(1, llamadas("GetVersionApk"));
        // The bulto record for B5021 marks only that code as read (leading 1) among the three
        // codes of service 502 on the server.
        assertEquals("1B5021|0B5022|0B5023", servidor.servicio("CH001", 502).getString("CodBultos"));

        ServicioDAO dao = new ServicioDAO(app);
        dao.open();
        List<Servicio> lista = dao.getServicios();
        assertEquals(3, lista.size());
        assertEquals(1, dao.getServicio(503, 2).getEntregaFirma());
        // The class-1 record for 501 is a delivery, so after the pass the downloaded service shows
        // state 2.
        assertEquals(2, dao.getServicio(501, 1).getIdEstado());
        dao.close();
        // The driver's change counter from the server is kept locally, so the next pass can tell
        // whether anything changed.
        assertEquals(servidor.choferes.get("CH001").getLong("IdCambio"), ajustes().getLong("IdCambio", 0));

        IncidenciaTipoDAO tipos = new IncidenciaTipoDAO(app);
        tipos.open();
        assertEquals(6, tipos.getIncidencias().size());
        tipos.close();
        // The parameters call carries Obligar as "1" on this first pass.
        assertEquals("1", llamadaObligar());
        assertEquals(0, ajustes().getInt("ModoEntregaAlbaranes", -1));
        assertEquals(0, ajustes().getInt("ModoUsoGPS", -1));
        assertEquals(1, ajustes().getInt("PermiteEscanerAlbaran", -1));

        // IdAccion 2 ends the wait: the next pass has no changes, keeps the services and still answers.
        guardar(servicio(999, 1));
        accion(2);
        esperar(() -> avisos() == 3);
        // The second pass calls getservicios again but, with no new changes, leaves the local
        // table alone. The extra service 999 survives, giving 4 rows, and the version is not
        // checked a second time.
        assertEquals(2, llamadas("getservicios"));
        dao.open();
        assertEquals(4, dao.getServicioCount());
        dao.close();
        assertEquals(1, llamadas("GetVersionApk"));
    }

    @Test
    public void laListaAvisaUnaVezDeLaVersionQueEncontroElServicio() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        servidor.versionApk = 43;
        Intent lista = new Intent(app, MainActivity.class).putExtra("RefrescarWorker", 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lista).setup().get();
        // The activity asks for ReplicaService when it opens; building the service from that very
        // intent runs it as the activity started it.
        servicio = Robolectric.buildService(ReplicaService.class, shadowOf(app).getNextStartedService()).create().get();
        esperar(() -> avisos() == 2);
        // Only one dialog appears, although the service found the new version and the list was
        // open during the pass.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.nueva_version), shadowOf(d).getMessage().toString());
    }

    private String llamadaObligar() {
        for (Map<String, String> m : servidor.llamadas) if (m.containsKey("Obligar")) return m.get("Obligar");
        return null;
    }

    @Test
    public void avisosDeDesconexionYDeFallosLargos() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        // The last use was seven minutes ago, so the first pass reports that gap to the server as
        // a notification of type 1, its Valor in milliseconds (at least 420000).
        ajustes().edit().putLong("TiempoUltimoUso", System.currentTimeMillis() - 7 * 60000).commit();
        servicio = Robolectric.buildService(ReplicaService.class).create().get();
        esperar(() -> avisos() == 1 && llamadas("GetParametros") == 1);
        Map<String, String> aviso = recibido("SetNotificacion");
        assertEquals("1", aviso.get("IdTipo"));
        assertTrue(Long.parseLong(aviso.get("Valor")) >= 7 * 60000);

        // A port nobody listens on: every call of the next passes fails at once.
        ServerSocket libre = new ServerSocket(0);
        Tags.WebService = "http://127.0.0.1:" + libre.getLocalPort() + "/services/anservice.svc/";
        libre.close();
        // Resetting VersionApkServer to 0 means no dialog logic runs with the version found
        // earlier.
        Tags.VersionApkServer = 0;
        // The last internet contact is set twelve minutes back, so the failing passes below raise
        // a no-connection record.
        ajustes().edit().putLong("TiempoUltimoInternet", System.currentTimeMillis() - 12 * 60000).commit();
        accion(3);
        // A pass that cannot reach the server stores one class-9 record of type 3, with an IOE
        // count of 1 in its Campo.
        esperar(() -> pendientes(9).size() == 1);
        Comunicar sinInternet = pendientes(9).get(0);
        assertEquals(3, sinInternet.getIdTipo());
        assertTrue(sinInternet.getCampo().contains("|IOE:1 "));
        accion(3);
        // A later failing pass rewrites the Valor of that same record rather than adding a second
        // one.
        esperar(() -> !pendientes(9).get(0).getValor().equals(sinInternet.getValor()));
        assertEquals(1, pendientes(9).size());
    }
}
