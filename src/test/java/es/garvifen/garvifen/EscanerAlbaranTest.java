/*
 * Drives EscanerAlbaran through Robolectric. Each test opens it with saved settings, then types or
 * scans delivery-note codes and checks two things: the requests the servidor recorded and the
 * LabelContenido list. The helper teclear waits for a new recorded call before returning, so each
 * reading reaches the servidor before the next step runs. Leaving the screen is checked for its
 * ToService broadcast and for the return to MainActivity.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EscanerAlbaranTest extends Entorno {
    private EscanerAlbaran abrir() {
        // Settings are saved before the activity is built, so the screen reads them when it
        // starts.
        guardarAjustes("CH001", 0, 0, 1);
        return abrir(EscanerAlbaran.class, new Intent(app, EscanerAlbaran.class));
    }

    private void teclear(EscanerAlbaran a, String codigo) throws Exception {
        // Counting the calls before typing lets the wait below tell this reading's request apart
        // from earlier ones.
        int antes = servidor.llamadas.size();
        EditText scan = a.findViewById(R.id.Scan);
        scan.performClick();
        scan.setText(codigo);
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        esperar(() -> servidor.llamadas.size() > antes);
        // The short sleep and idle() give the reply time to be applied on the main looper before
        // the caller reads labels or toasts.
        Thread.sleep(50);
        idle();
    }

    private static String contenido(EscanerAlbaran a) {
        return ((TextView) a.findViewById(R.id.LabelContenido)).getText().toString();
    }

    @Test
    public void anadirQuitarYRechazar() throws Exception {
        EscanerAlbaran a = abrir();
        teclear(a, "ALB1001");
        assertEquals("0", servidor.llamadas.get(0).get("IdOperacion"));
        assertEquals("CH001", servidor.llamadas.get(0).get("ClaveChofer"));
        assertEquals("ALB1001\n", contenido(a));
        teclear(a, "ALB1003");
        // Each accepted code takes its own line with a trailing newline, and the newest goes on
        // top, so ALB1003 comes before ALB1001.
        assertEquals("ALB1003\nALB1001\n", contenido(a));
        assertTrue(servidor.albaranesCargados.contains("ALB1001"));

        long t = SystemClock.uptimeMillis();
        // A finger-down on Boton2 alone switches the screen to removal mode, and the next reading
        // is then sent with IdOperacion 1 instead of 0.
        a.findViewById(R.id.Boton2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("Quitar bultos", ((TextView) a.findViewById(R.id.Label1)).getText().toString());
        teclear(a, "ALB1001");
        assertEquals("1", servidor.llamadas.get(2).get("IdOperacion"));
        assertFalse(servidor.albaranesCargados.contains("ALB1001"));
        // The removed code also moves to the top of the list.
        assertEquals("ALB1001\nALB1003\n", contenido(a));

        teclear(a, "ZZZ");
        assertEquals("Albarán ZZZ no encontrado", ShadowToast.getTextOfLatestToast());
        // A code the servidor does not know only raises a toast, and the list stays as it was.
        assertEquals("ALB1001\nALB1003\n", contenido(a));

        a.onBackPressed();
        assertEquals("es.garvifen.garvifen.ToService", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lecturaDelEscanerSeEnviaTrasLaPausa() throws Exception {
        EscanerAlbaran a = abrir();
        a.findViewById(R.id.ScanButton).performClick();
        Intent captura = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanCameraActivity.class.getName(), captura.getComponent().getClassName());
        // The camera screen returns the code in the SCAN_RESULT extra. The test waits for the code
        // to show in the list and then checks that the Scan field was cleared.
        shadowOf(a).receiveResult(captura, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ALB1002"));
        esperar(() -> contenido(a).equals("ALB1002\n"));
        assertEquals("", ((EditText) a.findViewById(R.id.Scan)).getText().toString());
    }

    @Test
    public void atrasSinRespuestasNoAvisaAlServicio() {
        EscanerAlbaran a = abrir();
        a.onBackPressed();
        // With no reading answered, leaving sends no ToService broadcast but still goes back to
        // MainActivity.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
