/*
 * Tests the WorkManager workers: ReplicaWorker's single pass and its output flags,
 * DatosInicialesWorker's first load of types, parameters and token, and how DatosInicialesWorker
 * behaves when interrupted while the server is down.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.IncidenciaTipoDAO;
import BaseDatos.ServicioDAO;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest extends Entorno {
    /**
     * Queues one run and polls until it reaches SUCCEEDED, then returns its output data. A run
     * that ends FAILED never meets this condition.
     */
    private Data ejecutar(Class<? extends ListenableWorker> clase) throws Exception {
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(clase).build();
        WorkManager wm = WorkManager.getInstance(app);
        wm.enqueue(r);
        esperar(() -> {
            try {
                return wm.getWorkInfoById(r.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return wm.getWorkInfoById(r.getId()).get().getOutputData();
    }

    private long servicios() {
        ServicioDAO dao = new ServicioDAO(app);
        dao.open();
        long n = dao.getServicioCount();
        dao.close();
        return n;
    }

    @Test
    public void replicaWorkerEnviaYDescargaSoloConCambios() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        // One pending delivery gives the worker something to send before it downloads.
        Comunicar c = comunicar(1, 501, "17122026101010");
        c.setIdEstado(1);
        ComunicarDAO dao = new ComunicarDAO(app);
        dao.open();
        dao.addComunicar(c);
        dao.close();
        servidor.versionApk = 43;

        Data salida = ejecutar(ReplicaWorker.class);
        // The first run sends the delivery, finds changes and a newer server version, so both
        // output flags come back as 1 and the three services are stored.
        assertEquals(1, salida.getInt("Refrescar", -1));
        assertEquals(1, salida.getInt("VersionApk", -1));
        assertEquals("SetRealizado", servidor.recibidos.get(0).get("_metodo"));
        assertTrue(pendientes(1).isEmpty());
        assertEquals(3, servicios());

        // The second run has nothing new. Both flags are 0, and the local service 999 is kept (4
        // rows), so the table is not reloaded.
        guardar(servicio(999, 1));
        salida = ejecutar(ReplicaWorker.class);
        assertEquals(0, salida.getInt("Refrescar", -1));
        assertEquals(0, salida.getInt("VersionApk", -1));
        assertEquals(4, servicios());
    }

    @Test
    public void datosInicialesCarganTiposParametrosYToken() throws Exception {
        // The local settings 0, 0 and 1 for CH002 become 1, 1 and 0, the values the server holds
        // for that driver.
        guardarAjustes("CH002", 0, 0, 1);
        ejecutar(DatosInicialesWorker.class);
        SharedPreferences ajustes = app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        assertEquals(1, ajustes.getInt("ModoEntregaAlbaranes", -1));
        assertEquals(1, ajustes.getInt("ModoUsoGPS", -1));
        assertEquals(0, ajustes.getInt("PermiteEscanerAlbaran", -1));
        IncidenciaTipoDAO tipos = new IncidenciaTipoDAO(app);
        tipos.open();
        assertEquals(6, tipos.getIncidencias().size());
        tipos.close();
        // FirebaseMessaging hands out the same token on every call within the process, so the test
        // can compare it with what the worker stored.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        esperar(() -> ajustes.getString("TokenNotificaciones", "").equals(token));
    }

    @Test
    public void datosInicialesTerminaSiSeInterrumpeSinServidor() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        servidor.parar();
        // The worker is built by hand, so doWork runs on a thread the test controls instead of a
        // WorkManager executor.
        DatosInicialesWorker w = new DatosInicialesWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), null, null, null, null));
        Thread t = new Thread(w::doWork);
        t.start();
        // With the server stopped, doWork keeps trying for half a second; the interrupt must then
        // make it return within five seconds.
        Thread.sleep(500);
        t.interrupt();
        t.join(5000);
        assertFalse(t.isAlive());
    }
}
