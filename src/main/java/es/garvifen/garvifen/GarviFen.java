/*
 * Launch activity that decides whether the app can start. onCreate sends the user to Bienvenida
 * when no IdChofer is stored; otherwise it points Tags.WebService at the test environment recorded
 * in EntornoTest. onStart then, when ModoUsoGPS is 0, requires the GPS provider to be on and fine
 * location permission granted before calling EmpezarTodo; any other mode skips both checks.
 * EmpezarTodo clears yesterday's services from the local database, queues DatosInicialesWorker,
 * starts GPSService and hands over to MainActivity.
 */
package es.garvifen.garvifen;

import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.ServicioDAO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class GarviFen extends AppCompatActivity {
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; a denial ends in a dialog whose only button closes every activity
     * in the task.
     */
    private final ActivityResultLauncher<String> requestGPS = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if(isGranted) {
                    EmpezarTodo();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("¡Atención!")
                            .setMessage("GarviFen no puede funcionar si no da permisos para el GPS.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finishAffinity();
                                }})
                            .show();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_box_tracking);

        // When no key is stored, ComprobarDatosPrograma has already started Bienvenida and
        // finished this activity.
        if (!ComprobarDatosPrograma())
            return;
    }

    private void EmpezarTodo() {
        ServicioDAO servicioDAO = new ServicioDAO(this);
        servicioDAO.open();

        servicioDAO.delServiciosAyer();

        servicioDAO.close();

        final OneTimeWorkRequest datosInicialesWorker = new OneTimeWorkRequest.Builder(DatosInicialesWorker.class).build();
        // Under a unique name with KEEP, a request whose name is still pending or running is not
        // replaced, so repeated starts queue no duplicate.
        WorkManager.getInstance(getApplicationContext()).
                enqueueUniqueWork("datosInicialesWorker", ExistingWorkPolicy.KEEP, datosInicialesWorker);

        // From API 26 the service is started as a foreground service, which then has to call
        // startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, GPSService.class));
        else
            startService(new Intent(this, GPSService.class));

        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps back navigation from returning to this screen.
        finish();
    }

    private boolean ComprobarGPS() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // While the dialog shows, onStart stops; returning from the location settings screen runs
        // onStart again, which repeats this check.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Tiene el GPS desactivado. GarviFen lo necesita para funcionar correctamente. ¿Désea activarlo?")
                    .setCancelable(false)
                    .setPositiveButton("Sí",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }
                    )
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    // Without GPS the start still needs the location permission.
                                    PedirPermisoGPSYEmpezar();
                                }
                            }
                    );
            builder.create().show();

            return false;
        }

        return true;
    }

    private Boolean ComprobarDatosPrograma() {
        Parametros parametros = new Parametros();
        String IdChofer = parametros.getString(getApplicationContext(), Parametros.TipoS.IdChofer);
        int tmpEntornoTest = parametros.getInt(getApplicationContext(), Parametros.TipoI.EntornoTest);

        if (IdChofer.equals("")) {
            startActivity(new Intent(getBaseContext(), Bienvenida.class));
            finish();

            return false;
        }

        // Only 1 and 2 change the endpoint; any other value leaves Tags.WebService as it is.
        if (tmpEntornoTest == 1)
            Tags.WebService = Tags.WebServiceTest1;

        if (tmpEntornoTest == 2)
            Tags.WebService = Tags.WebServiceTest2;

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        Tags.APPOPEN--;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the decrement in onStop, so the shared counter rises by one while this
        // activity is started.
        Tags.APPOPEN++;

        Parametros parametros = new Parametros();
        int tmpModoUsoGPS = parametros.getInt(getApplicationContext(), Parametros.TipoI.ModoUsoGPS);

        // For mode 0 a missing GPS provider stops the start here; the dialog's buttons decide what
        // follows.
        if (tmpModoUsoGPS == 0 &&
            !ComprobarGPS())
            return;

        if (tmpModoUsoGPS == 0) {
            PedirPermisoGPSYEmpezar();
        } else {
            EmpezarTodo();
        }
    }

    /**
     * Asks for the location permission when it is missing; requestGPS starts once it is granted.
     */
    private void PedirPermisoGPSYEmpezar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestGPS.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            EmpezarTodo();
        }
    }

    @Override
    public void onBackPressed() {}
}
