/*
 * Service list backed by the local Servicios table, with a count of Comunicar records still
 * waiting to be sent. onCreate registers the receiver, starts ReplicaService and loads the list,
 * then scrolls to any service passed as "Entidad" and may queue ReplicaWorker. The receiver and
 * the worker observer both call CargarServicios and can raise the notice, and AvisoVersionMostrado
 * keeps that notice to one per instance. A tap on a row runs AbrirServicio, which records the read
 * mark, opens HojaDetalle and finishes this screen.
 */
package es.garvifen.garvifen;

import Adapters.Adapter1;
import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.Servicio;
import BaseDatos.ServicioDAO;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

/**
 * Service list. Starts ReplicaService, reloads on its ToActivity broadcast and, unless the intent
 * carries RefrescarWorker 0, runs ReplicaWorker once and reloads from its output. Either one's
 * new-version signal shows the notice.
 */
public class MainActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private Adapter1 mAdapter;
    public TextView LabelPendientes;
    public TextView LabelSinServicios;

    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads happen only while this
     * instance exists.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CargarServicios();
            // A server version of 0 is ignored. Any other value that differs from this build's
            // version code raises the notice, whether it is higher or lower.
            if (Tags.VersionApkServer > 0 && Tags.VersionApkServer != BuildConfig.VERSION_CODE) AvisarNuevaVersion();
        }
    };
    private boolean AvisoVersionMostrado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        LabelPendientes = findViewById(R.id.LabelPendientes);
        LabelSinServicios = findViewById(R.id.LabelSinServicios);
        mRecyclerView = findViewById(R.id.cRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new Adapter1();
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.SetOnAdapterItemClick(new Adapter1.OnAdapterItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                AbrirServicio(mAdapter.itemAt(position));
            }
        });

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, activityReceiver, new IntentFilter(Tags.ACTION_STRING_ACTIVITY), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Started the same way GarviFen starts GPSService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, ReplicaService.class));
        else
            startService(new Intent(this, ReplicaService.class));

        // The list must be loaded before the scroll below, because that scroll searches the
        // adapter's dataset.
        CargarServicios();

        // A service is matched on IdServidor and IdTipo together, not on its local Id. If nothing
        // matches, the list stays at the top.
        Servicio oEntidad = (Servicio) getIntent().getSerializableExtra("Entidad");
        if (oEntidad != null) {
            List<Servicio> lista = mAdapter.GetDataset();
            for (int i = 0; i < lista.size(); i++) {
                if (lista.get(i).getIdServidor() == oEntidad.getIdServidor() && lista.get(i).getIdTipo() == oEntidad.getIdTipo()) {
                    mRecyclerView.scrollToPosition(i);
                    break;
                }
            }
        }

        // HojaDetalle sends 0: it has just sent its changes and needs no extra sync.
        if (getIntent().getIntExtra("RefrescarWorker", 1) != 0) {
            OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(ReplicaWorker.class).addTag("TagWorker").build();
            // With KEEP, a ReplicaWorker that is still pending under this name is left alone and
            // this request is dropped, so reopening the screen does not stack syncs.
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("ReplicaWorker", ExistingWorkPolicy.KEEP, oneTimeRequest);
            // The observer is tied to this activity's lifecycle. Only SUCCEEDED entries are acted
            // on, and an output flag of 1 means reload or show the notice.
            WorkManager.getInstance(getApplicationContext()).getWorkInfosForUniqueWorkLiveData("ReplicaWorker").observe(this, infos -> {
                for (WorkInfo info : infos) {
                    if (info.getState() != WorkInfo.State.SUCCEEDED) continue;
                    if (info.getOutputData().getInt("Refrescar", 0) == 1) CargarServicios();
                    if (info.getOutputData().getInt("VersionApk", 0) == 1) AvisarNuevaVersion();
                }
            });
        }
    }

    /** Shown once per screen, whether ReplicaService or ReplicaWorker found the new version. */
    private void AvisarNuevaVersion() {
        if (AvisoVersionMostrado) return;
        AvisoVersionMostrado = true;
        new AlertDialog.Builder(this)
                .setTitle("¡Atención!")
                .setMessage(R.string.nueva_version)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Each DAO is opened, read and closed before the views are touched. The empty label shows only
     * when the count is 0. The pending label hides at 0; for example, 3 pending shows "Cambios
     * pendientes de enviar: 3".
     */
    private void CargarServicios() {
        ServicioDAO oServicioDAO = new ServicioDAO(this);
        oServicioDAO.open();
        mAdapter.SetDataset(oServicioDAO.getServicios());
        long vNumServicios = oServicioDAO.getServicioCount();
        oServicioDAO.close();
        // The dataset is replaced as a whole, so a full notify is used rather than range updates.
        mAdapter.notifyDataSetChanged();
        LabelSinServicios.setVisibility(vNumServicios == 0 ? View.VISIBLE : View.GONE);

        ComunicarDAO oComunicarDAO = new ComunicarDAO(this);
        oComunicarDAO.open();
        long vPendientes = oComunicarDAO.getComunitarPtesCount();
        oComunicarDAO.close();
        LabelPendientes.setText("Cambios pendientes de enviar: " + vPendientes);
        LabelPendientes.setVisibility(vPendientes == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A changed service (IdCambio > 0) is marked as read: a class 8 record tells the server, and
     * IdCambio is cleared locally.
     */
    private void AbrirServicio(Servicio oServicio) {
        // A service without changes skips both writes and goes straight to the detail screen.
        if (oServicio.getIdCambio() > 0) {
            Comunicar oComunicar = new Comunicar();
            oComunicar.setIdClase(8);
            oComunicar.setIdTipo(oServicio.getIdTipo());
            // IdObjeto takes the local row Id, while IdServidor carries the server's id.
            oComunicar.setIdObjeto(oServicio.getId());
            oComunicar.setIdServidor(oServicio.getIdServidor());
            oComunicar.setIdEstado(1);
            ComunicarDAO oComunicarDAO = new ComunicarDAO(this);
            oComunicarDAO.open();
            oComunicarDAO.addComunicar(oComunicar);
            oComunicarDAO.close();

            // Clearing IdCambio after queuing the record means a second tap on the same service
            // queues nothing more.
            oServicio.setIdCambio(0);
            ServicioDAO oServicioDAO = new ServicioDAO(this);
            oServicioDAO.open();
            oServicioDAO.setServicio(oServicio);
            oServicioDAO.close();
        }

        Intent intent = new Intent(this, HojaDetalle.class);
        intent.putExtra("Entidad", oServicio);
        startActivity(intent);
        // The list leaves the back stack. Returning to it needs a new MainActivity, which reloads
        // everything in onCreate.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The scanner entry stays only when PermiteEscanerAlbaran is exactly 1. Any other stored
        // value removes it.
        if (new Parametros().getInt(getApplicationContext(), Parametros.TipoI.PermiteEscanerAlbaran) != 1) {
            menu.removeItem(R.id.MPEscanerAlbaran);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.MPRefrescar) {
            // Refresh does not sync here. It broadcasts IdAccion 2 to the service action, and the
            // list changes only when the receiver above fires.
            Intent i = new Intent();
            i.putExtra("IdAccion", 2);
            i.setAction(Tags.ACTION_STRING_SERVICE);
            sendBroadcast(i);
            return true;
        } else if (item.getItemId() == R.id.MPEscanerAlbaran) {
            startActivity(new Intent(this, EscanerAlbaran.class));
            finish();
            return true;
        } else if (item.getItemId() == R.id.MPClave) {
            // Opening the key screen from the menu also closes the list.
            startActivity(new Intent(this, Bienvenida2.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Without it the receiver would outlive the
        // activity.
        unregisterReceiver(activityReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same visible-screen counter that Bienvenida keeps.
        Tags.APPOPEN++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tags.APPOPEN--;
    }
}
