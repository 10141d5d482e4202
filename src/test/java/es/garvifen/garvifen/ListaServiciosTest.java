/*
 * Tests the main service list activity. Each test opens it under Robolectric, then feeds in
 * broadcasts or menu selections and checks the activity's reactions: the services it starts, the
 * screens it opens, the labels, and the records it writes to the local database. The
 * RefrescarWorker extra decides whether opening the list also schedules the replica worker, and
 * each test sets it to fit the path under test.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Adapters.Tags;
import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListaServiciosTest extends Entorno {
    /**
     * With conWorker false, the extra set to 0 keeps the activity from queuing ReplicaWorker; the
     * second test checks this, since no such unique work exists afterwards. idle runs the pending
     * main-looper work, so the list is drawn before the test looks at it.
     */
    private MainActivity abrir(boolean conWorker) {
        Intent i = new Intent(app, MainActivity.class);
        if (!conWorker) i.putExtra("RefrescarWorker", 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        return a;
    }

    private RecyclerView lista(MainActivity a) {
        return a.findViewById(R.id.cRecyclerView);
    }

    @Test
    public void tocarAbreLaHojaYUnCambioSeMarcaLeido() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        Servicio cambiado = servicio(77, 2);
        // A non-zero IdCambio marks the service as changed, which is the case that tapping it must
        // clear.
        cambiado.setIdCambio(1);
        guardar(cambiado);
        MainActivity a = abrir(false);
        // Opening the list starts ReplicaService even when the worker is suppressed.
        assertEquals(ReplicaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        lista(a).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent hoja = shadowOf(a).getNextStartedActivity();
        assertEquals(HojaDetalle.class.getName(), hoja.getComponent().getClassName());
        assertEquals(77, ((Servicio) hoja.getSerializableExtra("Entidad")).getIdServidor());
        // Opening a changed service queues a class-8 record for its server id and resets IdCambio
        // to 0 in the local table.
        Comunicar leido = pendientes(8).get(0);
        assertEquals(77, leido.getIdServidor());
        ServicioDAO dao = new ServicioDAO(app);
        dao.open();
        assertEquals(0, dao.getServicio(77, 2).getIdCambio());
        dao.close();
    }

    @Test
    public void recargaConElAvisoDelServicioYMuestraPendientes() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        MainActivity a = abrir(false);
        TextView vacio = a.findViewById(R.id.LabelSinServicios);
        // With an empty table the "no services" label is shown, and no replica work exists because
        // of the suppressing extra.
        assertEquals(View.VISIBLE, vacio.getVisibility());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ReplicaWorker").get().isEmpty());

        guardar(servicio(1, 1));
        Comunicar c = new Comunicar();
        c.setIdClase(1);
        c.setIdEstado(1);
        ComunicarDAO dao = new ComunicarDAO(app);
        dao.open();
        dao.addComunicar(c);
        dao.close();
        // The activity broadcast makes the list reload from the database, which picks up the new
        // service and the one pending record of state 1.
        app.sendBroadcast(new Intent(Tags.ACTION_STRING_ACTIVITY));
        idle();

        assertEquals(1, lista(a).getAdapter().getItemCount());
        assertEquals(View.GONE, vacio.getVisibility());
        assertEquals("Cambios pendientes de enviar: 1", ((TextView) a.findViewById(R.id.LabelPendientes)).getText().toString());
    }

    @Test
    public void elWorkerRecargaYAvisaDeNuevaVersion() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        // A server version above the app's own makes the worker's pass ask the list to show the
        // new-version dialog.
        servidor.versionApk = 43;
        MainActivity a = abrir(true);
        // The worker path downloads the test server's three services for CH001.
        esperar(() -> lista(a).getAdapter().getItemCount() == 3);
        esperar(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(a.getString(R.string.nueva_version), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void menuRefrescarEscanerYClave() {
        guardarAjustes("CH001", 0, 0, 0);
        MainActivity a = abrir(false);
        // With the fourth settings value at 0 the album scanner item is missing from the menu; the
        // second activity below sets it to 1 and the item appears.
        assertNull(menu(a).findItem(R.id.MPEscanerAlbaran));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.MPRefrescar));
        Intent refrescar = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Tags.ACTION_STRING_SERVICE, refrescar.getAction());
        // Refresh does not reload locally; it broadcasts IdAccion 2 to the replica service.
        assertEquals(2, refrescar.getIntExtra("IdAccion", 0));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.MPClave));
        assertEquals(Bienvenida2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        guardarAjustes("CH001", 0, 0, 1);
        MainActivity b = abrir(false);
        b.onOptionsItemSelected(menu(b).findItem(R.id.MPEscanerAlbaran));
        assertEquals(EscanerAlbaran.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
