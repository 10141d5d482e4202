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
        servidor = new ServidorGarviFen(new File("stubs/servidor/datos.json"), new File("target/fotos-recibidas"));
        Tags.WebService = servidor.url("");
        Tags.WebServiceTest1 = servidor.url("test1/");
        Tags.WebServiceTest2 = servidor.url("test2/");
        Tags.VersionApkServer = 0;
    }

    @After
    public void pararServidor() throws Exception {
        servidor.parar();
        androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance();
        if (wm != null) wm.getWorkDatabase().close();
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Idles the main looper until the condition holds (background threads run meanwhile). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 1000 && !condicion.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!condicion.getAsBoolean()) throw new AssertionError("la condición no se cumplió");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void guardarAjustes(String clave, int modoEntrega, int modoGPS, int escaner) {
        app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit().putString("IdChofer", clave)
                .putInt("ModoEntregaAlbaranes", modoEntrega).putInt("ModoUsoGPS", modoGPS)
                .putInt("PermiteEscanerAlbaran", escaner).commit();
    }

    /** A service with every text field empty, as the web service sends them. */
    protected static Servicio servicio(long idServidor, int idTipo) throws Exception {
        Servicio s = new Servicio();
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

    protected List<Comunicar> pendientes(int idClase) {
        ComunicarDAO dao = new ComunicarDAO(app);
        dao.open();
        List<Comunicar> lista = dao.getComunicarPtes(idClase);
        dao.close();
        return lista;
    }
}
