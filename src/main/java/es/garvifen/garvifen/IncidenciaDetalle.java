/*
 * Shows the chosen incident type and lets the user type a description, then returns to HojaDetalle
 * with the service and the list of Comunicar rows built so far. OK appends one class 2 row for
 * this incident to that list before returning; KO returns the list as received. The service, the
 * incident type and the list arrive as Serializable extras and are passed on again, so each
 * confirmed incident travels back inside the list.
 */
package es.garvifen.garvifen;

import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.IncidenciaTipo;
import BaseDatos.Servicio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

public class IncidenciaDetalle extends AppCompatActivity {

    public TextView TipoIncidencia;
    public EditText Descripcion;
    public Button BotonOK;
    public Button BotonKO;

    private Servicio oServicio;
    private IncidenciaTipo oIncidenciaTipo;
    /**
     * Read back from the Serializable extra with a cast to Object[]; an accepted incident is
     * appended to it.
     */
    private Object[] ListComunicar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_detalle);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        TipoIncidencia = findViewById(R.id.TipoIncidencia);
        Descripcion = findViewById(R.id.Descripcion);
        BotonOK = findViewById(R.id.BotonOK);
        BotonKO = findViewById(R.id.BotonKO);
        // Recuperar objeto id
        Intent intent=getIntent();
        // Serializable es la interfaz con la que se recupera en objeto entre activitys
        oServicio = (Servicio) intent.getSerializableExtra("Entidad");
        // Parametros que complementan la entidad recibida
        oIncidenciaTipo = (IncidenciaTipo) intent.getSerializableExtra("IncidenciaTipo");

        // All three extras are required: PintarIncidencia and the OK button use them without null
        // checks.
        ListComunicar = (Object[]) intent.getSerializableExtra("ListComunicar");

        PintarIncidencia();

        setButtonOK();
        setButtonKO();

    }

    public void PintarIncidencia() {
        TipoIncidencia.setText(oIncidenciaTipo.getDescripcion());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The shared Tags.APPOPEN counter is raised here and lowered in onStop, so the two calls
        // must stay paired.
        Tags.APPOPEN++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Tags.APPOPEN--;
    }

    // Se deshabilita el boton atras.
    @Override
    public void onBackPressed() { }

    private void setButtonOK() {
        BotonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row is only added to the in-memory list, with IdEstado 0; this screen writes
                // nothing to the database.
                Comunicar oComunicar = new Comunicar();
                oComunicar.setIdClase(2);
                oComunicar.setIdTipo(oServicio.getIdTipo());
                oComunicar.setIdObjeto(oIncidenciaTipo.getIdServidor());
                oComunicar.setIdServidor(oServicio.getIdServidor());
                oComunicar.setValor(Descripcion.getText().toString());
                oComunicar.setIdEstado(0);

                // Agrego Comunicar ListComunicar
                ListComunicar = Arrays.copyOf(ListComunicar, ListComunicar.length +1);
                // Example: a list of 2 rows becomes length 3, with the new incident at index 2.
                ListComunicar[ListComunicar.length -1] = oComunicar;

                Intent i = new Intent (v.getContext(), HojaDetalle.class);
                i.putExtra("Entidad", oServicio);
                i.putExtra("ListComunicar", ListComunicar);
                startActivity(i);
                // finish() removes this screen, so the new HojaDetalle replaces it; with back
                // disabled, the two buttons are the only way out.
                finish();
            }
        });

    }

    private void setButtonKO() {
        BotonKO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // KO passes the list exactly as received and discards the typed description.
                Intent i = new Intent (v.getContext(), HojaDetalle.class);
                i.putExtra("Entidad", oServicio);
                i.putExtra("ListComunicar", ListComunicar);
                startActivity(i);
                finish();
            }
        });
    }

}
