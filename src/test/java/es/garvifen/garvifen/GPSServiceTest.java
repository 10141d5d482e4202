/*
 * Runs GPSService against Robolectric's location manager. Simulated fixes are stored as Comunicar
 * rows and sent to the servidor as SetPos, or as SetPosServicio for a service named by broadcast.
 * The first test walks through the filtering of tracking fixes, the per-service broadcast, the
 * provider being switched off and the broadcast that stops the service. The other tests check the
 * wait after a refused position and that destroying the service removes every location listener.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest extends Entorno {
    private static Location posicion(double lat, double lon, float precision) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precision);
        // The fix's time is set to now, so every simulated fix is current.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private int recibidos(String metodo) {
        int n = 0;
        // Iterates over a copy because the service's thread can add requests while the test is
        // counting them.
        for (Map<String, String> m : new ArrayList<>(servidor.recibidos)) if (metodo.equals(m.get("_metodo"))) n++;
        return n;
    }

    @Test
    public void posicionesSeGuardanYEnvian() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSService gps = Robolectric.buildService(GPSService.class).create().get();

        slm.simulateLocation(posicion(43.01, -7.55, 50));
        // The first fix is sent even though its accuracy is 50 m.
        esperar(() -> recibidos("SetPos") == 1);
        assertEquals("43.01", servidor.recibidos.get(0).get("Latitud"));
        // Waiting until pendientes(5) is empty keeps this send from mixing with the counts that
        // follow.
        esperar(() -> pendientes(5).isEmpty());

        // Tracking keeps one fix a minute at most, and only those within 20 m.
        slm.simulateLocation(posicion(43.02, -7.56, 5));
        // This 5 m fix arrives within the minute of the last one and is dropped.
        idle();
        // Winding ultimo_acceso_gps back 61 s makes a minute pass without sleeping. The 50 m fix
        // that follows is then dropped for its accuracy alone, and the 5 m fix after it is sent.
        gps.ultimo_acceso_gps = new Date(System.currentTimeMillis() - 61000);
        slm.simulateLocation(posicion(43.03, -7.57, 50));
        idle();
        Thread.sleep(300);
        assertEquals(1, recibidos("SetPos"));
        slm.simulateLocation(posicion(43.04, -7.58, 5));
        esperar(() -> recibidos("SetPos") == 2);
        assertEquals("43.04", servidor.recibidos.get(1).get("Latitud"));

        // BotonOK's broadcast: for that service, the recent cached GPS fix, then the first fresh one.
        app.sendBroadcast(new Intent("es.garvifen.garvifen.GPSSetPosServiceToService").putExtra("IdServidor", 501L).putExtra("IdTipo", 1));
        idle();
        slm.simulateLocation(posicion(43.05, -7.59, 10));
        // Two SetPosServicio requests go out for service 501: the first carries the cached 43.04
        // fix, and the second the fresh 43.05 fix.
        esperar(() -> recibidos("SetPosServicio") == 2);
        Map<String, String> pos = servidor.recibidos.get(2);
        assertEquals("501", pos.get("IdServidor"));
        assertEquals("43.04", pos.get("Latitud"));
        assertEquals("43.05", servidor.recibidos.get(3).get("Latitud"));
        esperar(() -> pendientes(7).isEmpty());

        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        // With the GPS provider switched off, a pendientes(9) row with IdTipo 2 appears.
        Comunicar aviso = pendientes(9).get(0);
        assertEquals(2, aviso.getIdTipo());

        app.sendBroadcast(new Intent("es.garvifen.garvifen.GPSSetPosServiceToService").putExtra("IdAccion", 1));
        idle();
        // The broadcast with IdAccion 1 makes the service stop itself.
        assertTrue(shadowOf(gps).isStoppedBySelf());
    }

    @Test
    public void unaPosicionRechazadaEsperaAntesDeReintentar() throws Exception {
        guardarAjustes("NOEXISTE", 0, 1, 0);
        // The service starts with one unsent row already in the database, whose Campo and IdEstado
        // 1 are set by hand.
        Comunicar c = comunicar(5, 0, "43.01;-7.55");
        c.setCampo("17122026101010");
        c.setIdEstado(1);
        ComunicarDAO dao = new ComunicarDAO(app);
        dao.open();
        dao.addComunicar(c);
        dao.close();
        GPSService gps = Robolectric.buildService(GPSService.class).create().get();
        // The stand-in refuses an unknown key's position.
        esperar(() -> servidor.llamadas.size() == 1);
        // No second call reaches the servidor within 500 ms of the refusal, so the service waits
        // before retrying.
        Thread.sleep(500);
        assertEquals(1, servidor.llamadas.size());
        assertTrue(servidor.llamadas.get(0).get("_ruta").endsWith("SetPos/"));

        dao.open();
        // Deleting the rows, then interrupting and joining the sending thread for up to 5 s, keeps
        // this test's retry loop out of later tests.
        dao.delComunicar();
        dao.close();
        gps.myThread.interrupt();
        gps.myThread.join(5000);
    }

    @Test
    public void alDestruirseQuitaSusListeners() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ServiceController<GPSService> c = Robolectric.buildService(GPSService.class).create();
        app.sendBroadcast(new Intent("es.garvifen.garvifen.GPSSetPosServiceToService").putExtra("IdServidor", 501L).putExtra("IdTipo", 1));
        idle();
        // The per-service broadcast leaves three location listeners registered, and destroying the
        // service removes them all.
        assertEquals(3, slm.getLocationUpdateListeners().size());
        c.destroy();
        assertTrue(slm.getLocationUpdateListeners().isEmpty());
    }
}
