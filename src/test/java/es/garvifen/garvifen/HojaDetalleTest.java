/*
 * Checks HojaDetalle, the detail sheet of a Servicio. It covers how each field shows for a
 * delivery and a pickup, how Boton1 marks the service and adds to the change count on BotonOK, and
 * how saving sends SetRealizado with a payment suffix on the driver key. It also covers a stopped
 * servidor, discarded changes, and the call and map intents. Each test saves settings first and
 * then builds the sheet with hoja, sometimes with pending Comunicar rows.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import BaseDatos.Comunicar;
import BaseDatos.Servicio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HojaDetalleTest extends Entorno {
    private static int visible(HojaDetalle h, int id) {
        // Returns the raw visibility constant so the asserts can compare it with View.GONE or
        // View.VISIBLE.
        return h.findViewById(id).getVisibility();
    }

    @Test
    public void muestraCadaCampo() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        Servicio s = servicio(502, 2);
        s.setNumero("E-502");
        s.setBultos(3);
        s.setKilos(7);
        s.setVolumen(0.05);
        s.setFranja("M");
        s.setHorario("9-14");
        // The escaped backslash-n in the notes is shown as a real line break.
        s.setNotas("Llamar\\nantes");
        s.setReembolso(12345.5);
        s.setDebidos(10);
        s.setNombre2("Almacén");
        s.setProvincia2("Lugo");
        s.setNacion2("España");
        s.setOrdenante("Laboratorios Norte");
        s.setOriNombre("Remite SL");
        HojaDetalle h = hoja(s);

        assertEquals("E-502", texto(h, R.id.Numero));
        // The totals are joined with non-breaking spaces, five between groups, so the line cannot
        // wrap inside a value.
        assertEquals("3\u00a0Bultos\u00a0\u00a0\u00a0\u00a0\u00a07\u00a0kg\u00a0\u00a0\u00a0\u00a0\u00a00.05\u00a0m3", texto(h, R.id.Totales));
        // Franja "M" gives the morning text, followed by ". " and the Horario.
        assertEquals("Por la mañana. 9-14", texto(h, R.id.Franja));
        assertEquals("Llamar\nantes", texto(h, R.id.Notas));
        assertEquals(View.GONE, visible(h, R.id.LinearLayoutMedidas));
        // The amount to collect adds Reembolso and Debidos: 12345.5 + 10 = 12355.50. It is shown
        // with a dot for thousands, a comma for decimals and the euro sign.
        assertEquals("TOTAL COBRAR: 12.355,50€", texto(h, R.id.CobrarTotal));
        assertEquals("Reembolso: 12.345,50€ Debidos: 10,00€", texto(h, R.id.CobrarResumen));
        assertEquals(View.VISIBLE, visible(h, R.id.DatosDireccion2));
        assertEquals("Lugo(España)", texto(h, R.id.Provincia2));
        // The second-address block shows province and country as "Lugo(España)", and its
        // Direccion2 line, left unset, stays hidden.
        assertEquals(View.GONE, visible(h, R.id.Direccion2));
        assertEquals(View.VISIBLE, visible(h, R.id.Ordenante));
        assertEquals("Remitente", texto(h, R.id.LabelOriNombre));
        assertEquals("Pendiente", texto(h, R.id.Estado));
        assertEquals("Entregado", texto(h, R.id.Boton1));
        assertEquals("Foto alb. cliente", texto(h, R.id.Boton4));
        // A fresh sheet with no changes hides the OK/KO bar.
        assertEquals(View.GONE, visible(h, R.id.LinearLayoutButtonOK));
        Menu m = menu(h);
        assertEquals("Entregado", m.findItem(R.id.MCRecEnt).getTitle().toString());
        assertEquals("Foto conforme", m.findItem(R.id.MCFotoConforme).getTitle().toString());
    }

    @Test
    public void recogidaOcultaLoQueNoLlevaYCambiaEtiquetas() throws Exception {
        guardarAjustes("CH001", 1, 0, 0);
        Servicio s = servicio(501, 1);
        s.setBultos(1);
        s.setFranja("T");
        s.setOrdenante("No se ve");
        s.setOriNombre("Distribuciones Sur");
        s.setMedidas("40x30");
        HojaDetalle h = hoja(s);

        // One package gives the singular "Bulto".
        assertTrue(texto(h, R.id.Totales).startsWith("1 Bulto\u00a0"));
        // Franja "T" with no Horario shows the afternoon text alone.
        assertEquals("Por la tarde", texto(h, R.id.Franja));
        assertEquals(View.GONE, visible(h, R.id.CobrarLayout));
        assertEquals(View.GONE, visible(h, R.id.DatosDireccion2));
        assertEquals(View.GONE, visible(h, R.id.Ordenante));
        assertEquals("Por orden", texto(h, R.id.LabelOriNombre));
        assertEquals(View.VISIBLE, visible(h, R.id.LinearLayoutMedidas));
        assertEquals(View.GONE, visible(h, R.id.Boton4));
        Menu m = menu(h);
        assertEquals("Recogido", m.findItem(R.id.MCRecEnt).getTitle().toString());
        assertNull(m.findItem(R.id.MCFotoConforme));
        assertNull(m.findItem(R.id.MCFirma));
        // Service 9 of the same kind titles this item "Foto alb. cliente", unlike service 502's
        // "Foto conforme".
        assertEquals("Foto alb. cliente", menu(hoja(servicio(9, 2))).findItem(R.id.MCFotoConforme).getTitle().toString());
    }

    @Test
    public void marcarRecogidaGuardarYEnviar() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        HojaDetalle h = hoja(servicio(501, 1));
        h.findViewById(R.id.Boton1).performClick();

        assertEquals("Recogido", texto(h, R.id.Estado));
        // After one tap Boton1 is disabled, the state reads Recogido and the count uses the
        // singular "cambio".
        assertFalse(h.findViewById(R.id.Boton1).isEnabled());
        assertEquals("Guardar 1 cambio", texto(h, R.id.BotonOK));
        h.onBackPressed();
        // Going back with unsaved changes starts no activity.
        assertNull(shadowOf(h).getNextStartedActivity());

        h.findViewById(R.id.BotonOK).performClick();
        Intent gps = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("es.garvifen.garvifen.GPSSetPosServiceToService", gps.getAction());
        // Saving broadcasts the service id to GPSService before the request is sent.
        assertEquals(501, gps.getLongExtra("IdServidor", 0));
        esperar(() -> h.isFinishing());

        Intent principal = shadowOf(h).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), principal.getComponent().getClassName());
        // The default of 1 passed to getIntExtra makes this prove the extra was set to 0.
        assertEquals(0, principal.getIntExtra("RefrescarWorker", 1));
        Map<String, String> realizado = servidor.recibidos.get(0);
        assertEquals("SetRealizado", realizado.get("_metodo"));
        // With no payment taken, ClaveChofer gets the suffix "|0".
        assertEquals("CH001|0", realizado.get("ClaveChofer"));
        assertEquals(2, servidor.servicio("CH001", 501).getInt("IdEstado"));
        assertEquals(1, pendientes(1).size());
        // The local row stays in pendientes(1) after sending, now with IdEstado 2.
        assertEquals(2, pendientes(1).get(0).getIdEstado());
    }

    @Test
    public void cobroEfectivoOTalonMarcaLaOperacion() throws Exception {
        guardarAjustes("CH001", 1, 0, 0);
        // The same delivery is done twice, answering each button of the payment dialog once.
        for (int boton : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Servicio s = servicio(502, 2);
            s.setDebidos(10);
            HojaDetalle h = hoja(s);
            h.findViewById(R.id.Boton1).performClick();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("¿Cómo ha realizado el cobro?", shadowOf(d).getMessage().toString());
            d.getButton(boton).performClick();
            idle();
            h.findViewById(R.id.BotonOK).performClick();
            esperar(() -> h.isFinishing());
        }
        assertEquals("CH001|1", servidor.recibidos.get(0).get("ClaveChofer"));
        // POSITIVE gives the suffix "|1" on ClaveChofer and NEGATIVE gives "|2".
        assertEquals("CH001|2", servidor.recibidos.get(1).get("ClaveChofer"));
    }

    @Test
    public void entregaPideAntesElConformeOLaFirma() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HojaDetalle h = hoja(servicio(503, 2));
        h.findViewById(R.id.Boton1).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(h).getNextStartedActivityForResult().intent.getAction());
        // Under these settings Boton1 first opens the camera, and the state stays pending until
        // the photo returns.
        assertEquals("Pendiente", texto(h, R.id.Estado));

        Servicio firma = servicio(503, 2);
        firma.setEntregaFirma(1);
        HojaDetalle h2 = hoja(firma);
        h2.findViewById(R.id.Boton1).performClick();
        // With EntregaFirma set, Boton1 opens the signature screen instead of the camera.
        assertEquals(FirmaDedo.class.getName(), shadowOf(h2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incidenciaPendienteDaEstadoCuatro() throws Exception {
        guardarAjustes("CH001", 1, 0, 0);
        HojaDetalle h = hoja(servicio(503, 2), comunicar(2, 503, "Ausente"));
        // A pending incidence row shows the OK bar before any change is made on the sheet.
        assertEquals(View.VISIBLE, visible(h, R.id.LinearLayoutButtonOK));
        h.findViewById(R.id.Boton1).performClick();
        assertEquals("Entregado\nIncidencia", texto(h, R.id.Estado));
        // Both the delivery and the incidence appear in the state and count as two changes.
        assertEquals("Guardar 2 cambios", texto(h, R.id.BotonOK));
    }

    @Test
    public void sinServidorAvisaYLoDejaPendiente() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        servidor.parar();
        HojaDetalle h = hoja(servicio(503, 2), comunicar(2, 503, "Ausente"));
        h.findViewById(R.id.BotonOK).performClick();
        esperar(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().equals("Error en envío"));
        // The incidence row stays stored unsent with IdEstado 1 and its value, and accepting the
        // error dialog returns to MainActivity.
        Comunicar c = pendientes(2).get(0);
        assertEquals(1, c.getIdEstado());
        assertEquals("Ausente", c.getValor());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void descartarVuelveSinGuardar() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        HojaDetalle h = hoja(servicio(503, 2), comunicar(2, 503, "Ausente"));
        h.findViewById(R.id.BotonKO).performClick();
        Intent principal = shadowOf(h).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), principal.getComponent().getClassName());
        // BotonKO hands the service back to MainActivity as Entidad, storing no row and making no
        // request.
        assertEquals(503, ((Servicio) principal.getSerializableExtra("Entidad")).getIdServidor());
        assertTrue(pendientes(2).isEmpty());
        assertTrue(servidor.llamadas.isEmpty());
    }

    @Test
    public void llamarYAbrirMapa() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        Servicio s = servicio(502, 2);
        s.setTelefono("982000222");
        s.setDireccion("Praza Maior 1");
        s.setPoblacion("Lugo");
        HojaDetalle h = hoja(s);
        h.findViewById(R.id.Telefono).performClick();
        // Without CALL_PHONE the first tap only requests the permission. The second tap, after the
        // grant, starts ACTION_CALL with a tel: URI.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        h.findViewById(R.id.Telefono).performClick();
        Intent llamada = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:982000222", llamada.getDataString());

        ((Button) h.findViewById(R.id.BotonGoogleMaps)).performClick();
        Intent mapa = shadowOf(h).getNextStartedActivity();
        // The map query joins Direccion and Poblacion with ", ", and the intent is bound to the
        // Google Maps package.
        assertEquals("geo:0,0?q=Praza Maior 1, Lugo", mapa.getDataString());
        assertEquals("com.google.android.apps.maps", mapa.getPackage());
    }
}
