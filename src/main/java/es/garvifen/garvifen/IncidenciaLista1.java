/*
 * Shows one level of a tree of incident types for a service and lets the user walk down it. On
 * creation it reads the Servicio, an optional parent IncidenciaTipo and the ListComunicar array
 * from the intent, then CargarIncidenciasTipo loads that parent's child types from the database
 * off the UI thread and hands them to the adapter. Tapping a row runs IrSiguiente, which queries
 * the tapped type's children: if there are any, this activity is restarted with the tapped type as
 * parent, otherwise IncidenciaDetalle opens. Each exit forwards the Servicio and ListComunicar and
 * finishes this screen.
 */
package es.garvifen.garvifen;

import Adapters.IncidenciaAdapter;
import Adapters.Tags;

import BaseDatos.IncidenciaTipo;
import BaseDatos.IncidenciaTipoDAO;
import BaseDatos.Servicio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IncidenciaLista1 extends AppCompatActivity {

    /*VISTA*/
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private IncidenciaAdapter mAdapter;

    /*DATOS*/
    private Servicio oServicio;
    /**
     * Received from the intent and only forwarded, unchanged, to whichever activity opens next.
     */
    private Object[] ListComunicar;
    /**
     * Parent type whose children are listed; null at the top level.
     */
    private IncidenciaTipo oIncidenciaTipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_lista1);

        /*VISTA*/
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        /*Cargamos el Recicleview*/
        mRecyclerView = findViewById(R.id.cRecyclerView);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

      /*Asignamos el Adaptador*/
        mAdapter = new IncidenciaAdapter();
        mRecyclerView.setAdapter(mAdapter);

        /*DATOS*/
        Intent intent = getIntent();
        // getSerializableExtra returns null when a key is absent, but the Servicio must be present
        // because both background queries call its getters.
        oServicio = (Servicio) intent.getSerializableExtra("Entidad"); //Servicio
        oIncidenciaTipo = (IncidenciaTipo) intent.getSerializableExtra("IncidenciaTipo");
        ListComunicar = (Object[]) intent.getSerializableExtra("ListComunicar");

        /*CARGAR LISTA*/
        new CargarIncidenciasTipo().execute();
        mAdapter.SetOnAdapterItemClick(new IncidenciaAdapter.OnAdapterItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The tapped item's children are looked up in the background before the next
                // screen is chosen.
                new IrSiguiente(mAdapter.itemAt(position), v.getContext()).execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back skips any earlier list levels and goes straight to HojaDetalle, since each level
        // finished the one before it.
        Intent i = new Intent(getBaseContext(), HojaDetalle.class);
        i.putExtra("Entidad", oServicio);
        i.putExtra("ListComunicar", ListComunicar);
        startActivity(i);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Raised on every start and lowered on every stop, so the shared counter tracks how many
        // of these screens are started.
        Tags.APPOPEN++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Tags.APPOPEN--;
    }

    class CargarIncidenciasTipo extends AsyncTask<String, String, String> {
        private List<IncidenciaTipo> ListIncidenciasTipo = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            //Actualizamos la interface de usuario
            IncidenciaLista1.this.runOnUiThread(new Runnable() {
                public void run() {
                    //Actualiza el Activity
                    mAdapter.SetDataset(ListIncidenciasTipo);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            IncidenciaTipoDAO dao = new IncidenciaTipoDAO(IncidenciaLista1.this);
            dao.open(); //Abrimos la base de datos
            // At the top level the parent id passed is 0L; at a deeper level it is the parent's
            // server id, with the service's type and group in both cases.
            if (oIncidenciaTipo == null) {
                ListIncidenciasTipo = dao.getIncidencias(oServicio.getIdTipo(), 0L, oServicio.getGrupoInc());
            } else {
                ListIncidenciasTipo = dao.getIncidencias(oServicio.getIdTipo(), oIncidenciaTipo.getIdServidor(), oServicio.getGrupoInc());
            }
            dao.close();
            // The result is carried in the ListIncidenciasTipo field, not in this return value.
            return "";
        }
    }

    class IrSiguiente extends AsyncTask<String, String, String> {
        private List<IncidenciaTipo> ListIncidenciasTipo = new ArrayList<>();
        private IncidenciaTipo oIncidenciaTipoNueva;
        private Context context;

        public IrSiguiente(IncidenciaTipo oIncidenciaTipo, Context _context) {
            this.oIncidenciaTipoNueva = oIncidenciaTipo;
            context = _context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            IncidenciaLista1.this.runOnUiThread(new Runnable() {
                public void run() {
                    /*Si el tipo tiene subtipos, se abre el siguiente nivel de la lista*/
                    if (ListIncidenciasTipo.size() > 0) {
                        Intent i = new Intent(context, IncidenciaLista1.class);
                        i.putExtra("Entidad", oServicio);
                        i.putExtra("ListComunicar", ListComunicar);
                        i.putExtra("IncidenciaTipo", oIncidenciaTipoNueva);
                        IncidenciaLista1.this.startActivity(i);
                        // Finishing keeps only one list level on the back stack.
                        IncidenciaLista1.this.finish();
                    } else {
                        //Abrir activity Nueva Incidencia
                        Intent i = new Intent(context, IncidenciaDetalle.class);
                        i.putExtra("Entidad", oServicio);
                        i.putExtra("ListComunicar", ListComunicar);
                        i.putExtra("IncidenciaTipo", oIncidenciaTipoNueva);
                        IncidenciaLista1.this.startActivity(i);
                        IncidenciaLista1.this.finish();
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            IncidenciaTipoDAO dao = new IncidenciaTipoDAO(IncidenciaLista1.this);
            dao.open(); //Abrimos la base de datos
            // Same query the list load uses, with the tapped type as parent, so its result decides
            // whether the tapped type is a leaf.
            ListIncidenciasTipo = dao.getIncidencias(oServicio.getIdTipo(), oIncidenciaTipoNueva.getIdServidor(), oServicio.getGrupoInc());
            dao.close();
            return "";
        }
    }
}
