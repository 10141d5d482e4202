/*
 * Tests the key screen Bienvenida2 against the local server. A valid key stores the driver
 * settings, sends two broadcasts with IdAccion 1 and opens GarviFen. Empty, rejected or
 * unreachable cases leave the settings untouched. With a key already stored, the same button
 * becomes "Liberar clave", which after confirmation releases the key on the server and clears the
 * settings. The server call runs off the main thread, so each helper waits for a toast before the
 * test checks anything.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClaveTest extends Entorno {
    private SharedPreferences ajustes() {
        return app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
    }

    /**
     * Types the key, taps the button, then polls until a toast shows. In every case tested here
     * the toast marks the end of the call.
     */
    private Bienvenida2 validar(String clave) throws Exception {
        Bienvenida2 b = Robolectric.buildActivity(Bienvenida2.class).setup().get();
        ((EditText) b.findViewById(R.id.Clave)).setText(clave);
        b.findViewById(R.id.Boton1).performClick();
        esperar(() -> ShadowToast.getLatestToast() != null);
        return b;
    }

    private void accionesUno() {
        List<Intent> enviados = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts, in this order, target the replica service action and then the
        // GPS service action.
        assertEquals("es.garvifen.garvifen.ToService", enviados.get(enviados.size() - 2).getAction());
        assertEquals("es.garvifen.garvifen.GPSSetPosServiceToService", enviados.get(enviados.size() - 1).getAction());
        for (Intent i : enviados.subList(enviados.size() - 2, enviados.size())) assertEquals(1, i.getIntExtra("IdAccion", 0));
    }

    @Test
    public void claveAceptadaGuardaAjustesYArranca() throws Exception {
        Bienvenida2 b = validar("CH001");
        assertEquals("Bienvenido Ana", ShadowToast.getTextOfLatestToast());
        assertEquals("CH001", ajustes().getString("IdChofer", ""));
        assertEquals(0, ajustes().getInt("ModoEntregaAlbaranes", -1));
        assertEquals(0, ajustes().getInt("ModoUsoGPS", -1));
        // The getInt fallback is -1, so these values must have been stored from the server's reply
        // for CH001, not taken as defaults.
        assertEquals(1, ajustes().getInt("PermiteEscanerAlbaran", -1));
        assertEquals(0, ajustes().getInt("EntornoTest", -1));
        accionesUno();
        assertEquals(GarviFen.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // The server must now record CH001 as bound.
        assertTrue(servidor.clavesVinculadas.contains("CH001"));
    }

    @Test
    public void claveVaciaORechazadaNoGuardaNada() throws Exception {
        validar("");
        assertEquals("Introduzca clave", ShadowToast.getTextOfLatestToast());
        // An empty key is rejected locally, and no request reaches the server.
        assertTrue(servidor.llamadas.isEmpty());

        // Clears the first toast so that validar waits for the second attempt's own toast.
        ShadowToast.reset();
        Bienvenida2 b = validar("NOEXISTE");
        assertEquals("Clave NOEXISTE no válida", ShadowToast.getTextOfLatestToast());
        assertEquals("", ajustes().getString("IdChofer", ""));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void marcaDePruebaEligeElServicioDeTest() throws Exception {
        // The trailing "test2" is split off: the stored key is CH002, EntornoTest becomes 2, and
        // the request goes to the /test2/ path with Clave CH002.
        validar("CH002test2");
        assertEquals("CH002", ajustes().getString("IdChofer", ""));
        assertEquals(2, ajustes().getInt("EntornoTest", -1));
        assertEquals(1, ajustes().getInt("ModoEntregaAlbaranes", -1));
        assertEquals(1, ajustes().getInt("ModoUsoGPS", -1));
        assertTrue(servidor.llamadas.get(0).get("_ruta").startsWith("/test2/services/anservice.svc/SincronizarMovil"));
        assertEquals("CH002", servidor.llamadas.get(0).get("Clave"));
    }

    @Test
    public void servidorCaidoDaErrorDeConexion() throws Exception {
        // Stopping the server first makes the request fail to connect.
        servidor.parar();
        validar("CH001");
        assertEquals("Error de conexión. Compruebe internet.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ajustes().getString("IdChofer", ""));
    }

    private Bienvenida2 liberar(String clave) throws Exception {
        // GPS mode 1 is stored so that the reset to 0 after a release can be seen.
        guardarAjustes(clave, 1, 1, 1);
        Bienvenida2 b = Robolectric.buildActivity(Bienvenida2.class).setup().get();
        Button boton = b.findViewById(R.id.Boton1);
        assertEquals("Liberar clave", boton.getText().toString());
        // With a key stored, the key field is disabled.
        assertFalse(b.findViewById(R.id.Clave).isEnabled());
        boton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.getLatestToast() != null);
        return b;
    }

    @Test
    public void liberarClaveBorraAjustesYVuelveABienvenida() throws Exception {
        servidor.clavesVinculadas.add("CH001");
        Bienvenida2 b = liberar("CH001");
        assertEquals("Clave liberada correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(servidor.clavesVinculadas.contains("CH001"));
        // The default "x" tells a stored empty string apart from a missing key.
        assertEquals("", ajustes().getString("IdChofer", "x"));
        assertEquals(0, ajustes().getInt("ModoUsoGPS", -1));
        accionesUno();
        assertEquals(Bienvenida.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liberacionRechazadaNoTocaNada() throws Exception {
        Bienvenida2 b = liberar("NOEXISTE");
        assertEquals("Error liberando clave", ShadowToast.getTextOfLatestToast());
        assertEquals("NOEXISTE", ajustes().getString("IdChofer", ""));
        assertEquals(1, ajustes().getInt("ModoUsoGPS", -1));
        assertNull(shadowOf(b).getNextStartedActivity());
        // A rejected release sends neither of the two broadcasts.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
