/*
 * Tests the incident flow, driving real activities under Robolectric: the choice lists, the detail
 * screen and the return to the service sheet. Before each test five incident types go into the
 * local database; the tests then tap rows, open each newly started activity, and check three
 * things. These are what each list shows, the Comunicar record carried back in the "ListComunicar"
 * extra, and what the test server receives once the sheet saves it.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import BaseDatos.Comunicar;
import BaseDatos.IncidenciaTipo;
import BaseDatos.IncidenciaTipoDAO;
import BaseDatos.Servicio;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncidenciaTest extends Entorno {
    @Before
    public void tipos() {
        IncidenciaTipoDAO dao = new IncidenciaTipoDAO(app);
        dao.open();
        // Each row gives the server id, type, level, description and group. Level 0 rows are
        // top-level choices, and level 2 on row 3 puts "Falta el número" under the row whose
        // server id is 2. Only row 5 has type 1, and only row 6 has the group "FRIO".
        Object[][] filas = {{1, 2, 0, "Destinatario ausente", ""}, {2, 2, 0, "Dirección incorrecta", ""},
                {3, 2, 2, "Falta el número", ""}, {5, 1, 0, "Mercancía no preparada", ""}, {6, 2, 0, "Rechazado por daños", "FRIO"}};
        for (Object[] f : filas) {
            IncidenciaTipo t = new IncidenciaTipo();
            t.setIdServidor((int) f[0]);
            t.setIdTipo((int) f[1]);
            t.setIdNivel((int) f[2]);
            t.setDescripcion((String) f[3]);
            t.setGrupoInc((String) f[4]);
            dao.addIncidenciaTipo(t);
        }
        dao.close();
    }

    /**
     * Waits until the adapter has rows, then reads the Descripcion text of every row in adapter
     * order. The assertions therefore check the list order as well as its content.
     */
    private static String[] descripciones(IncidenciaLista1 l) throws Exception {
        RecyclerView r = l.findViewById(R.id.cRecyclerView);
        esperar(() -> r.getAdapter().getItemCount() > 0);
        String[] d = new String[r.getAdapter().getItemCount()];
        for (int i = 0; i < d.length; i++)
            d[i] = ((TextView) r.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.Descripcion)).getText().toString();
        return d;
    }

    /**
     * A tap on a row makes the list activity finish once it has started the next screen, so the
     * wait on isFinishing marks the point where siguiente can pick up that screen.
     */
    private static void elegir(IncidenciaLista1 l, int posicion) throws Exception {
        ((RecyclerView) l.findViewById(R.id.cRecyclerView)).findViewHolderForAdapterPosition(posicion).itemView.performClick();
        esperar(() -> l.isFinishing());
    }

    @Test
    public void nivelesHastaElDetalleYAceptar() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        Servicio s = servicio(503, 2);
        HojaDetalle h = hoja(s);
        h.findViewById(R.id.Boton2).performClick();
        IncidenciaLista1 nivel0 = (IncidenciaLista1) siguiente(h);
        // Service 503 has type 2 and no group of its own, so only the level-0 rows of type 2
        // appear (ids 1, 2 and 6). Row 6 appears even though it carries the "FRIO" group.
        assertArrayEquals(new String[] {"Destinatario ausente", "Dirección incorrecta", "Rechazado por daños"}, descripciones(nivel0));

        // Position 1 is "Dirección incorrecta", server id 2, so the next level lists only its
        // child, id 3.
        elegir(nivel0, 1);
        IncidenciaLista1 nivel1 = (IncidenciaLista1) siguiente(nivel0);
        assertArrayEquals(new String[] {"Falta el número"}, descripciones(nivel1));

        elegir(nivel1, 0);
        IncidenciaDetalle detalle = (IncidenciaDetalle) siguiente(nivel1);
        assertEquals("Falta el número", ((TextView) detalle.findViewById(R.id.TipoIncidencia)).getText().toString());
        ((EditText) detalle.findViewById(R.id.Descripcion)).setText("Portal sin número");
        detalle.findViewById(R.id.BotonOK).performClick();

        // Accepting the detail returns to HojaDetalle and carries the new incident in the extra
        // rather than saving it straight away.
        Intent vuelta = shadowOf(detalle).getNextStartedActivity();
        assertEquals(HojaDetalle.class.getName(), vuelta.getComponent().getClassName());
        Object[] lista = (Object[]) vuelta.getSerializableExtra("ListComunicar");
        Comunicar inc = (Comunicar) lista[0];
        // Class 2 marks an incident; the object id 3 is the server id of the chosen type, and the
        // server id is the service's.
        assertEquals(2, inc.getIdClase());
        assertEquals(3, inc.getIdObjeto());
        assertEquals(503, inc.getIdServidor());
        assertEquals("Portal sin número", inc.getValor());
        HojaDetalle vuelto = abrir(HojaDetalle.class, vuelta);
        // The sheet counts the one change carried back and only sends it when its own OK button is
        // pressed.
        assertEquals("Guardar 1 cambio", ((TextView) vuelto.findViewById(R.id.BotonOK)).getText().toString());
        vuelto.findViewById(R.id.BotonOK).performClick();
        esperar(() -> vuelto.isFinishing());
        // The server receives the chosen type id as text ("3"), and afterwards the server holds
        // state 3 for service 503.
        assertEquals("3", servidor.recibidos.get(0).get("IdTipoIncidencia"));
        assertEquals("Portal sin número", servidor.recibidos.get(0).get("Descripcion"));
        assertEquals(3, servidor.servicio("CH001", 503).getInt("IdEstado"));
    }

    @Test
    public void grupoYTipoFiltranYCancelarNoAnade() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        Servicio s = servicio(504, 2);
        s.setGrupoInc("FRIO");
        // The list is opened directly with an empty pending array, as the sheet would pass it.
        IncidenciaLista1 l = abrir(IncidenciaLista1.class, new Intent(app, IncidenciaLista1.class)
                .putExtra("Entidad", s).putExtra("ListComunicar", new Object[0]));
        // Once the service has the group "FRIO", only the type in that same group is offered.
        assertArrayEquals(new String[] {"Rechazado por daños"}, descripciones(l));
        elegir(l, 0);
        IncidenciaDetalle detalle = (IncidenciaDetalle) siguiente(l);
        detalle.findViewById(R.id.BotonKO).performClick();
        // Cancelling the detail returns an array that is still empty, so nothing is added.
        assertEquals(0, ((Object[]) shadowOf(detalle).getNextStartedActivity().getSerializableExtra("ListComunicar")).length);

        IncidenciaLista1 recogida = abrir(IncidenciaLista1.class, new Intent(app, IncidenciaLista1.class)
                .putExtra("Entidad", servicio(505, 1)).putExtra("ListComunicar", new Object[0]));
        // A type-1 service is shown only row 5, the one type-1 incident.
        assertArrayEquals(new String[] {"Mercancía no preparada"}, descripciones(recogida));
    }
}
