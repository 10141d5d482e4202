/*
 * Robolectric tests of start-up and the first screens. With no stored key, GarviFen hands off to
 * Bienvenida. With a key it checks the GPS state and the location permission, then opens
 * MainActivity, starts GPSService and queues the initial data work. Each test first sets the
 * "Ajustes" preferences, the shadow location provider and the permissions, then builds the
 * activity and reads what it started through shadowOf. One test checks that an old database schema
 * is upgraded when it is opened.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Adapters.Tags;
import BaseDatos.ServicioDAO;
import BaseDatos.iTransNetBD;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest extends Entorno {
    @Test
    public void sinClaveAbreBienvenida() {
        // Android skips onStart for an activity that finishes in onCreate.
        GarviFen a = Robolectric.buildActivity(GarviFen.class).create().get();
        // With no IdChofer stored, GarviFen finishes inside onCreate and starts Bienvenida, so
        // create() alone is enough to observe this.
        Intent siguiente = shadowOf(a).getNextStartedActivity();
        assertEquals(Bienvenida.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void listaMuestraLosServicios() throws Exception {
        // The arguments are the key, delivery mode 0, GPS mode 0 and scanner 0.
        guardarAjustes("CH001", 0, 0, 0);
        guardar(servicio(501, 1));
        guardar(servicio(502, 2));
        // RefrescarWorker 0 keeps ReplicaWorker from being queued, so only the two rows saved here
        // are listed.
        Intent i = new Intent(app, MainActivity.class).putExtra("RefrescarWorker", 0);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup()) {
            RecyclerView lista = c.get().findViewById(R.id.cRecyclerView);
            // Idling lets the RecyclerView lay out its rows before a view holder is looked up.
            idle();
            assertEquals(2, lista.getAdapter().getItemCount());
            TextView rotulo = lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.Rotulo);
            assertEquals("Cliente 501", rotulo.getText().toString());
        }
    }

    private void gps(boolean encendido, boolean permiso) {
        // Sets the two inputs the start-up checks use: whether the GPS provider is enabled and
        // whether fine location is granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, encendido);
        if (permiso) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private String siguiente(GarviFen a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started or when the intent names no component.
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void conClaveYGpsArrancaTodoYAbreLaLista() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        gps(true, true);
        guardar(servicio(1, 2));
        guardar(servicio(2, 2));
        iTransNetBD bd = new iTransNetBD(app);
        // Service 1 gets FechaAltaAndroid 0. The asserts below expect only service (2,2) to remain
        // after start-up.
        bd.getWritableDatabase().execSQL("UPDATE Servicios SET FechaAltaAndroid=0 WHERE IdServidor=1");
        bd.close();

        GarviFen a = Robolectric.buildActivity(GarviFen.class).setup().get();

        assertEquals(MainActivity.class.getName(), siguiente(a));
        // getNextStartedService removes and returns the first service started, which must be
        // GPSService.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly one work entry must exist under the unique name datosInicialesWorker.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("datosInicialesWorker").get().size());
        ServicioDAO dao = new ServicioDAO(app);
        dao.open();
        assertEquals(1, dao.getServicioCount());
        assertNotNull(dao.getServicio(2, 2));
        dao.close();
    }

    @Test
    public void gpsApagadoPreguntaYNoArrancaIgual() {
        guardarAjustes("CH001", 0, 0, 0);
        gps(false, true);
        // With GPS off and the permission granted, nothing starts until the dialog is answered.
        GarviFen a = Robolectric.buildActivity(GarviFen.class).setup().get();
        assertNull(siguiente(a));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Tiene el GPS desactivado"));
        // "No" carries on without GPS: MainActivity opens and a service is started.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), siguiente(a));
        assertNotNull(shadowOf(app).getNextStartedService());

        // Without the permission either, "No" asks for it before starting anything.
        gps(false, false);
        // A second GarviFen in the same test. Its own shadow is queried, so only b's starts and
        // requests count.
        GarviFen b = Robolectric.buildActivity(GarviFen.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(siguiente(b));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(b).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void unaBaseDeLaVersion24SeActualizaHastaLa27() throws Exception {
        // Builds a version-24 database by hand: the current schema minus the columns this test
        // expects the upgrade to restore. Opening it through the DAO must run the upgrade, or
        // saving and reading CodBultos and OriNombre below would fail.
        java.io.File fichero = app.getDatabasePath("iTransNet.db");
        fichero.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fichero, null);
        new iTransNetBD(app).onCreate(db);
        for (String columna : new String[] {"LecturaBultosEntrega", "CodBultos", "OriNombre", "EntregaFirma"})
            db.execSQL("ALTER TABLE Servicios DROP COLUMN " + columna);
        db.execSQL("ALTER TABLE Comunicar DROP COLUMN Valor2");
        // The version stored in the file header is what SQLiteOpenHelper compares to decide
        // whether to run onUpgrade.
        db.setVersion(24);
        db.close();

        BaseDatos.Servicio s = servicio(501, 2);
        s.setCodBultos("0B5011");
        s.setOriNombre("Almacén");
        // guardar opens the database through the DAO, so the upgrade runs before the insert.
        guardar(s);
        ServicioDAO dao = new ServicioDAO(app);
        dao.open();
        assertEquals("0B5011", dao.getServicio(501, 2).getCodBultos());
        assertEquals("Almacén", dao.getServicio(501, 2).getOriNombre());
        dao.close();
    }

    @Test
    public void permisoDenegadoCierraLaApp() {
        guardarAjustes("CH001", 0, 0, 0);
        gps(true, false);
        GarviFen a = Robolectric.buildActivity(GarviFen.class).setup().get();
        ShadowActivity.PermissionsRequest peticion = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, peticion.requestedPermissions[0]);
        // Feeds a denial back with the request's own code, as the system would.
        a.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("GarviFen no puede funcionar si no da permisos para el GPS.", shadowOf(d).getMessage().toString());
        // Accepting the refusal dialog finishes GarviFen without opening another screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertNull(siguiente(a));
    }

    @Test
    public void otroModoGpsNoCompruebaYEntornoTestCambiaElServicioWeb() {
        // CH002's own settings: the first start's DatosInicialesWorker stores the same ones.
        guardarAjustes("CH002", 1, 1, 0);
        // GPS is off and the permission is denied, yet the start is expected to reach MainActivity
        // under these settings.
        gps(false, false);
        for (int entorno = 1; entorno <= 2; entorno++) {
            String esperado = entorno == 1 ? Tags.WebServiceTest1 : Tags.WebServiceTest2;
            // EntornoTest selects the URL that ends up in Tags.WebService: 1 gives WebServiceTest1
            // and 2 gives WebServiceTest2. commit() writes synchronously, so the activity built
            // next reads the new value.
            app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit().putInt("EntornoTest", entorno).commit();
            GarviFen a = Robolectric.buildActivity(GarviFen.class).setup().get();
            assertEquals(MainActivity.class.getName(), siguiente(a));
            assertEquals(esperado, Tags.WebService);
        }
    }

    @Test
    public void bienvenidaLlevaALaClave() {
        // Only the next started activity is checked here, not whether Bienvenida finished.
        Bienvenida b = Robolectric.buildActivity(Bienvenida.class).setup().get();
        b.findViewById(R.id.Boton1).performClick();
        assertEquals(Bienvenida2.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
