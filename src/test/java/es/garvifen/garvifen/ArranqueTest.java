package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest extends Entorno {
    @Test
    public void sinClaveAbreBienvenida() {
        // Android skips onStart for an activity that finishes in onCreate.
        GarviFen a = Robolectric.buildActivity(GarviFen.class).create().get();
        Intent siguiente = shadowOf(a).getNextStartedActivity();
        assertEquals(Bienvenida.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void listaMuestraLosServicios() throws Exception {
        guardarAjustes("CH001", 0, 0, 0);
        guardar(servicio(501, 1));
        guardar(servicio(502, 2));
        Intent i = new Intent(app, MainActivity.class).putExtra("RefrescarWorker", 0);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup()) {
            RecyclerView lista = c.get().findViewById(R.id.cRecyclerView);
            idle();
            assertEquals(2, lista.getAdapter().getItemCount());
            TextView rotulo = lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.Rotulo);
            assertEquals("Cliente 501", rotulo.getText().toString());
        }
    }
}
