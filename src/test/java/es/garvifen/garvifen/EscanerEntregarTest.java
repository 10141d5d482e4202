/*
 * Covers EscanerEntregar, the package reader that HojaDetalle opens when a delivery needs its
 * packages read. Service 502 lists its packages in CodBultos, each prefixed by a read flag (0
 * unread, 1 read) and separated by "|". The tests read codes, confirm the delivery dialog and
 * follow the returned intent back into HojaDetalle to save. Checks cover the pending and read
 * labels, the toasts for repeated or unknown codes, the returned Comunicar record, the rewritten
 * CodBultos and the order of requests on save.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import BaseDatos.Comunicar;
import BaseDatos.Servicio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EscanerEntregarTest extends Entorno {
    private static void leer(EscanerEntregar e, String codigo) throws Exception {
        EditText scan = e.findViewById(R.id.Scan);
        scan.performClick();
        scan.setText(codigo);
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView leidos = e.findViewById(R.id.LabelBultosLeidos);
        TextView ptes = e.findViewById(R.id.LabelBultosPtes);
        // The labels are snapshotted and the toast log cleared so the wait ends on this reading's
        // first visible effect: either label changes, or a toast appears for a rejected code.
        String antes = leidos.getText() + "/" + ptes.getText();
        ShadowToast.reset();
        esperar(() -> !(leidos.getText() + "/" + ptes.getText()).equals(antes) || ShadowToast.getLatestToast() != null);
    }

    /** The package reader as delivering service 502, with these codes, opens it. */
    private EscanerEntregar escaner(String codBultos) throws Exception {
        // The service's LecturaBultosEntrega flag is set before HojaDetalle opens, so Boton1
        // starts the package reader instead of delivering straight away.
        guardarAjustes("CH001", 1, 0, 0);
        Servicio s = servicio(502, 2);
        s.setLecturaBultosEntrega(1);
        s.setCodBultos(codBultos);
        HojaDetalle h = hoja(s);
        h.findViewById(R.id.Boton1).performClick();
        return (EscanerEntregar) siguiente(h);
    }

    @Test
    public void leerBultosAntesDeEntregar() throws Exception {
        EscanerEntregar e = escaner("0B5021|0B5022");
        // The pending label drops the flag digit of each entry, so "0B5021|0B5022" shows as
        // "B5021\nB5022".
        esperar(() -> texto(e, R.id.LabelBultosPtes).equals("B5021\nB5022"));

        leer(e, "B5022");
        assertEquals("B5021", texto(e, R.id.LabelBultosPtes));
        // Reading B5022 moves it from the pending label to the read one.
        assertEquals("B5022", texto(e, R.id.LabelBultosLeidos));

        leer(e, "B5022");
        assertEquals("Este bulto ya estaba leído", ShadowToast.getTextOfLatestToast());
        leer(e, "XXX");
        assertEquals("Bulto no encontrado", ShadowToast.getTextOfLatestToast());

        // One tap, finger down then up, opens one dialog.
        for (int accion : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            e.findViewById(R.id.Boton1).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, 1, 1, 0));
        // The warning dialog appears because B5021 is still unread when delivery is asked for.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No se han leído todos los bultos ¿Desea continuar con la entrega?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent vuelta = shadowOf(e).getNextStartedActivity();
        // The second call returns null, which shows the confirmation started exactly one activity.
        assertNull(shadowOf(e).getNextStartedActivity());
        Object[] lista = (Object[]) vuelta.getSerializableExtra("ListComunicar");
        assertEquals(1, lista.length);
        Comunicar leido = (Comunicar) lista[0];
        assertEquals(10, leido.getIdClase());
        assertEquals("B5022", leido.getValor());
        assertEquals(502, leido.getIdObjeto());
        // The returned Comunicar has IdClase 10, the code as its value and the service id as its
        // object. In CodBultos only B5022's flag changes to 1.
        assertEquals("0B5021|1B5022", ((Servicio) vuelta.getSerializableExtra("Entidad")).getCodBultos());

        HojaDetalle vuelto = abrir(HojaDetalle.class, vuelta);
        assertEquals("Entregado", texto(vuelto, R.id.Estado));
        // Two changes are pending: the package reading and the delivery. Saving sends
        // SetBultoLeido before SetRealizado, and the servidor then holds the updated CodBultos.
        assertEquals("Guardar 2 cambios", texto(vuelto, R.id.BotonOK));
        vuelto.findViewById(R.id.BotonOK).performClick();
        esperar(() -> vuelto.isFinishing());
        assertEquals("SetBultoLeido", servidor.recibidos.get(0).get("_metodo"));
        assertTrue(servidor.servicio("CH001", 502).getString("CodBultos").contains("1B5022"));
        assertEquals("SetRealizado", servidor.recibidos.get(1).get("_metodo"));
    }

    @Test
    public void leerUnBultoNoMarcaOtroQueEmpiezaIgual() throws Exception {
        EscanerEntregar e = escaner("0B502|0B5021");
        esperar(() -> texto(e, R.id.LabelBultosPtes).equals("B502\nB5021"));
        // B502 is a prefix of B5021, so this shows that matching compares whole codes: only B502
        // moves to the read label.
        leer(e, "B502");
        assertEquals("B5021", texto(e, R.id.LabelBultosPtes));
        assertEquals("B502", texto(e, R.id.LabelBultosLeidos));
    }
}
