/*
 * Base class for the Robolectric tests. Before each test it starts a ServidorGarviFen from
 * stubs/servidor/datos.json and points the three web service URLs in Tags at it. After each test
 * it waits for queued WorkManager work to finish, stops the server and clears WorkManager's
 * singletons. Helpers in between build and store Servicio and Comunicar rows, open activities with
 * the intents they were started with, idle the main looper and read what the server received.
 */
package es.garvifen.garvifen;

import static org.robolectric.Shadows.shadowOf;

import Adapters.Tags;
import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorGarviFen;

/** Shared by the tests: the web service stand-in on 127.0.0.1, looper idling, data helpers. */
public abstract class Entorno {
    protected ServidorGarviFen servidor;
    protected Application app;

    @Before
    public void arrancarServidor() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Photos the server receives are written under target/fotos-recibidas.
        servidor = new ServidorGarviFen(new File("stubs/servidor/datos.json"), new File("target/fotos-recibidas"));
        // Tags fields are static and outlive a test, so each setup overwrites them.
        // VersionApkServer is reset so that no new-version notice carries over.
        Tags.WebService = servidor.url("");
        Tags.WebServiceTest1 = servidor.url("test1/");
        Tags.WebServiceTest2 = servidor.url("test2/");
        Tags.VersionApkServer = 0;
    }

    @After
    public void pararServidor() throws Exception {
        // getInstance returns null when no test set up WorkManager, and then there is nothing to
        // drain or reset.
        androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance();
        if (wm != null) {
            // Work the test queued finishes against this test's server, not a later one's.
            androidx.work.WorkQuery enCurso = androidx.work.WorkQuery.fromStates(
                    androidx.work.WorkInfo.State.ENQUEUED, androidx.work.WorkInfo.State.RUNNING);
            esperar(() -> {
                try {
                    return wm.getWorkInfos(enCurso).get().isEmpty();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        servidor.parar();
        // The work database is closed before the singletons are cleared, so the next test's
        // WorkManager opens a fresh one.
        if (wm != null) wm.getWorkDatabase().close();
        // Nulls both private static instances by reflection, so the next getInstance builds
        // WorkManager again for that test's application.
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Idles the main looper until the condition holds (background threads run meanwhile). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Allows up to 1000 rounds of idling plus a 10 ms sleep, roughly 10 seconds, before giving
        // up.
        for (int i = 0; i < 1000 && !condicion.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last idle and check after the loop. Failure raises AssertionError, so the test stops
        // instead of checking stale state.
        idle();
        if (!condicion.getAsBoolean()) throw new AssertionError("la condición no se cumplió");
    }

    protected static void idle() {
        // Runs every task queued on the main looper up to now, including posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void guardarAjustes(String clave, int modoEntrega, int modoGPS, int escaner) {
        // commit() writes synchronously, so activities built right after see these values.
        app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit().putString("IdChofer", clave)
                .putInt("ModoEntregaAlbaranes", modoEntrega).putInt("ModoUsoGPS", modoGPS)
                .putInt("PermiteEscanerAlbaran", escaner).commit();
    }

    /** A service with every text field empty, as the web service sends them. */
    protected static Servicio servicio(long idServidor, int idTipo) throws Exception {
        Servicio s = new Servicio();
        // Only String fields are set to "", and other fields keep Java defaults. For example,
        // servicio(501, 1) has IdServidor 501, IdTipo 1, IdEstado 1 and Rotulo "Cliente 501".
        for (Field f : Servicio.class.getDeclaredFields()) {
            if (f.getType() == String.class) {
                f.setAccessible(true);
                f.set(s, "");
            }
        }
        s.setIdServidor(idServidor);
        s.setIdTipo(idTipo);
        s.setIdEstado(1);
        s.setRotulo("Cliente " + idServidor);
        return s;
    }

    protected Servicio guardar(Servicio s) {
        ServicioDAO dao = new ServicioDAO(app);
        dao.open();
        dao.addServicio(s);
        dao.close();
        return s;
    }

    /** Opens a screen with the intent another screen started, as Android would. */
    protected static <T extends android.app.Activity> T abrir(Class<T> clase, android.content.Intent i) {
        T a = org.robolectric.Robolectric.buildActivity(clase, i).setup().get();
        idle();
        return a;
    }

    /** HojaDetalle as MainActivity (or a later screen, with its pending list) opens it. */
    protected HojaDetalle hoja(Servicio s, Comunicar... lista) {
        android.content.Intent i = new android.content.Intent(app, HojaDetalle.class).putExtra("Entidad", s);
        // The cast to Object[] selects the Serializable overload of putExtra.
        if (lista.length > 0) i.putExtra("ListComunicar", (Object[]) lista);
        return abrir(HojaDetalle.class, i);
    }

    /** The next screen the activity started, opened as Android would. */
    protected static android.app.Activity siguiente(android.app.Activity a) throws Exception {
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        // Expects the activity to have started another one, and opens it with that exact intent.
        return abrir(Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Activity.class), i);
    }

    protected static Comunicar comunicar(int idClase, long idServidor, String valor) {
        Comunicar c = new Comunicar();
        c.setIdClase(idClase);
        c.setIdServidor(idServidor);
        // IdObjeto is set equal to IdServidor for these records.
        c.setIdObjeto(idServidor);
        c.setValor(valor);
        return c;
    }

    /** The options menu as the action bar builds it. */
    protected static android.view.Menu menu(android.app.Activity a) {
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(a);
        // The activity's own onCreateOptionsMenu fills a MenuBuilder, so items it removes, such as
        // the scanner entry, are missing from the result.
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    protected static String texto(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** The first call of that method the stand-in took. */
    protected java.util.Map<String, String> recibido(String metodo) {
        // Iterates over a copy, so entries added to recibidos during the loop cannot break the
        // iteration. Returns null if no call matches.
        for (java.util.Map<String, String> m : new java.util.ArrayList<>(servidor.recibidos))
            if (metodo.equals(m.get("_metodo"))) return m;
        return null;
    }

    protected List<Comunicar> pendientes(int idClase) {
        ComunicarDAO dao = new ComunicarDAO(app);
        dao.open();
        // Returns the DAO's getComunicarPtes list for that class, for example 8 for the read marks
        // that MainActivity queues.
        List<Comunicar> lista = dao.getComunicarPtes(idClase);
        dao.close();
        return lista;
    }
}
