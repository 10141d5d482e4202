/*
 * Lets the user enter a new access key or release the one already stored as IdChofer.
 * PintarBienvenida reads the stored key and sets the screen to one of two modes: with a key, the
 * field is locked and Boton1 releases it; without one, Boton1 validates the typed key. Validation
 * runs GuardarConfiguracion, which calls SincronizarMovil and, if the key is accepted,
 * GetParametros, then writes the key, EntornoTest and three mode settings to the "Ajustes"
 * preferences. Release runs EliminarClave, which clears those preferences once the service
 * confirms. Both tasks finish by sending the same two broadcasts. Each task does its network work
 * in doInBackground and shows results and navigates in onPostExecute.
 */
package es.garvifen.garvifen;

import Adapters.Parametros;
import Adapters.Tags;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Bienvenida2 extends AppCompatActivity {
    /**
     * Holds the clicked view's context so the dialog's positive-button listener, which has no view
     * of its own, can pass it to EliminarClave.
     */
    Context _ContextTmp;
    public EditText Clave;
    public Button Boton1;
    public Button Boton2;
    public TextView ClaveLabel;
    /**
     * 1 when a key was already stored, so back returns to GarviFen; 0 sends back to Bienvenida.
     */
    private int vAbrirAtras = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenida2);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        Clave = findViewById(R.id.Clave);
        Boton1 = findViewById(R.id.Boton1);
        Boton2 = findViewById(R.id.Boton2);
        ClaveLabel = findViewById(R.id.ClaveLabel);

        // Must run after the findViewById calls, because it writes to those widgets; it also sets
        // vAbrirAtras, which onBackPressed reads.
        PintarBienvenida();

        // Keeps the keyboard closed when the screen opens, even though the key field may be
        // focusable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Boton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field's enabled state doubles as the mode flag: PintarBienvenida disables it
                // only when a key is stored, so a disabled field means Boton1 reads "Liberar
                // clave".
                if (!Clave.isEnabled()) {
                    _ContextTmp = view.getContext();

                    new AlertDialog.Builder(view.getContext())
                            .setTitle("¡Atención!")
                            .setMessage("Seguro que desea liberar su clave de GarviFen?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The field text is the stored IdChofer that PintarBienvenida
                                    // copied into it, so that is the key sent for release.
                                    new EliminarClave(_ContextTmp, Clave.getText().toString()).execute();
                                   }})
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Declining keeps the stored key and returns to GarviFen,
                                    // closing this screen.
                                    Intent boxT = new Intent(getApplicationContext(), GarviFen.class);
                                    startActivity(boxT);
                                    finish();
                                }})
                            .show();
                } else {
                    // A blank field is rejected here without any network call; a field holding
                    // only spaces is not empty and goes to the server.
                    if (Clave.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Introduzca clave",Toast.LENGTH_SHORT).show();
                    } else {
                        new GuardarConfiguracion(view.getContext(), Clave.getText().toString()).execute();
                    }
                }
            }
        });

        Boton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Boton2 is only visible when a key is stored, so this path leaves that key
                // untouched.
                Intent boxT = new Intent(view.getContext(), GarviFen.class);
                startActivity(boxT);
                finish();
            }
        });
    }

    private void PintarBienvenida() {
        String IdChofer = new Parametros().getString(getApplicationContext(), Parametros.TipoS.IdChofer);

        // An empty string means no key is stored; that choice drives every widget setting below.
        if (!IdChofer.equals("")) {
            vAbrirAtras = 1;
            Boton2.setVisibility(View.VISIBLE);
            Boton1.setText("Liberar clave");
            Clave.setText(IdChofer);
            Clave.setEnabled(false);
            ClaveLabel.setText("Clave acceso actual");
        } else {
            vAbrirAtras = 0;
            Boton1.setText("Validar");
            Boton2.setVisibility(View.GONE);
            Clave.setEnabled(true);
            ClaveLabel.setText("Clave acceso");
        }
    }

    @Override
    public void onBackPressed() {
        if (vAbrirAtras == 0) {
            startActivity(new Intent(getBaseContext(), Bienvenida.class));
            finish();
        } else {
            startActivity(new Intent(getBaseContext(), GarviFen.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the increment in onStart, so the shared counter is one higher only while
        // this activity is started.
        Tags.APPOPEN--;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tags.APPOPEN++;
    }

    /**
     * Mensaje and ResultadoCorrecto are written in doInBackground and read in onPostExecute, which
     * AsyncTask runs after doInBackground returns; the constructor's "" and false stand whenever
     * nothing else is set.
     */
    class EliminarClave extends AsyncTask<String, String, String> {
        ProgressDialog progress;

        private String mClave;
        private Context context;
        private String Mensaje;
        private Boolean ResultadoCorrecto;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            runOnUiThread(new Runnable() {
                public void run() {
                    // Built from the context passed in, so the dialog belongs to the activity that
                    // started the task.
                    progress = new ProgressDialog(context);
                    progress.setTitle("Configuración");
                    progress.setMessage("Liberando clave...");
                    progress.setCancelable(false);
                    progress.show();
                }
            });
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            runOnUiThread(new Runnable() {
                public void run() {
                    progress.dismiss();

                    // The success path sets no Mensaje, so this toast appears only when the
                    // release failed.
                    if (!Mensaje.equals(""))
                        Toast.makeText(getApplicationContext(), Mensaje, Toast.LENGTH_LONG).show();

                    // On failure the screen stays as it is, so the user can try again.
                    if (!ResultadoCorrecto)
                        return;

                    Toast.makeText(getApplicationContext(), "Clave liberada correctamente", Toast.LENGTH_LONG).show();

                    // With the key cleared there is no stored key, so the flow goes back to
                    // Bienvenida rather than GarviFen.
                    Intent ventanaBienvenida = new Intent(context, Bienvenida.class);
                    startActivity(ventanaBienvenida);
                    finish();
                }
            });
        }

        public EliminarClave(Context _context, String pClave) {
            mClave = pClave;
            context = _context;
            Mensaje = "";
            ResultadoCorrecto = false;
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Tags.WebService may already point at a test environment, since GarviFen switches it
            // from the stored EntornoTest value.
            String tmpWS = Tags.WebService;
            String tmpMensaje = "";
            SharedPreferences preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

            try {
                // URLEncoder keeps characters such as spaces or "&" in the key from breaking the
                // query string; for example "ab c" is sent as "ab+c".
                String ServicioWebInternet = "EliminarClave/?Clave={Clave}&Token={Token}"
                        .replace("{Clave}", URLEncoder.encode(mClave, "UTF-8"))
                        .replace("{Token}", "YOUR_API_TOKEN");

                URL url = new URL(tmpWS + ServicioWebInternet);
                HttpURLConnection httpclient = (HttpURLConnection) url.openConnection();

                httpclient.setRequestMethod("GET");

                // -1 means the response was not valid HTTP
                if (httpclient.getResponseCode() == -1) {
                    Mensaje = "Error de conexión. Compruebe internet.";
                    return "";
                }

                // readLine drops line breaks, so the body is joined into one line.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpclient.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

                tmpMensaje = response.toString();

                // Strips the XML boolean wrapper and looks for "true"; a body of the wrapper
                // around true becomes "true" and sets success, while any other body leaves
                // ResultadoCorrecto false.
                if (tmpMensaje.replace("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "")
                        .replace("</boolean>", "")
                        .replace("\n", "").contains("true")) {
                    ResultadoCorrecto = true;
                }
            } catch (IOException e) {
                Mensaje = "Error de conexión. Compruebe internet.";
            }

            // Every path without a confirmed true reply ends here before preferences are touched,
            // so a failed release leaves the stored key in place.
            if (!ResultadoCorrecto) {
                Mensaje = "Error liberando clave";
                return "";
            }

            // An empty IdChofer makes GarviFen send the user to Bienvenida on the next start.
            // The mode settings fall back to 0.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IdChofer", "");
            editor.putInt("ModoEntregaAlbaranes", 0);
            editor.putInt("ModoUsoGPS", 0);
            editor.putInt("PermiteEscanerAlbaran", 0);
            // commit writes synchronously, so the cleared values are stored before the broadcasts
            // below are sent.
            editor.commit();

            // Both broadcasts carry IdAccion 1, one on the service action and one on the GPS
            // action from Tags, the same pair GuardarConfiguracion sends after saving.
            Intent i = new Intent();
            i.putExtra("IdAccion", 1);
            i.setAction(Tags.ACTION_STRING_SERVICE);
            sendBroadcast(i);

            Intent i2 = new Intent();
            i2.putExtra("IdAccion", 1);
            i2.setAction(Tags.GPS_SETPOSSERVICE_TOSERVICE);
            sendBroadcast(i2);

            return "";
        }
    }

    /**
     * Mirrors EliminarClave: ClaveCorrecta starts false and only the server's Config reply can set
     * it true.
     */
    class GuardarConfiguracion extends AsyncTask<String, String, String> {
        ProgressDialog progress;

        private String mClave;
        private Context context;
        private String Mensaje;
        private Boolean ClaveCorrecta;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            runOnUiThread(new Runnable() {
                public void run() {
                    progress = new ProgressDialog(context);
                    progress.setTitle("Configuración");
                    progress.setMessage("Comprobando clave...");
                    progress.setCancelable(false);
                    progress.show();
                }
            });
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            runOnUiThread(new Runnable() {
                public void run() {
                    progress.dismiss();

                    // Mensaje comes from the server's Config.Mensaje, so a message may show even
                    // when the key is accepted.
                    if (!Mensaje.equals(""))
                        Toast.makeText(getApplicationContext(), Mensaje, Toast.LENGTH_SHORT).show();

                    if (!ClaveCorrecta)
                        return;

                    // On success GarviFen starts, and it reads the IdChofer and EntornoTest just
                    // stored.
                    Intent ventanaGarviFen = new Intent(context, GarviFen.class);
                    startActivity(ventanaGarviFen);
                    finish();
                }
            });
        }

        public GuardarConfiguracion(Context _context, String pClave) {
            mClave = pClave;
            context = _context;
            Mensaje = "";
            ClaveCorrecta = false;
        }

        @Override
        protected String doInBackground(String... f_url) {
            String tmpMensaje = "";
            String tmpWS = Tags.WebService;
            int tmpEntornoTest = 0;
            SharedPreferences preferences = getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

            // A "test1" or "test2" marker in the key selects a test web service; when both appear,
            // "test2" wins because it is checked second.
            if (mClave.contains("test1")) {
                tmpWS = Tags.WebServiceTest1;
                tmpEntornoTest = 1;
            }
            if (mClave.contains("test2")) {
                tmpWS = Tags.WebServiceTest2;
                tmpEntornoTest = 2;
            }

            // Removes the marker before the key is sent or stored; for example "abc123test2"
            // selects WebServiceTest2, sets EntornoTest to 2 and becomes "abc123".
            mClave = mClave.replace("test" + tmpEntornoTest, "");

            // These stay 0 when the GetParametros call is skipped or its response code is -1.
            int tmpModoEntregaAlbaranes = 0;
            int tmpModoUsoGPS = 0;
            int tmpPermiteEscanerAlbaran = 0;

            try {
                String ServicioWebInternet = "SincronizarMovil/?Clave={Clave}".replace("{Clave}", URLEncoder.encode(mClave, "UTF-8"));

                URL url = new URL(tmpWS + ServicioWebInternet);
                HttpURLConnection httpclient = (HttpURLConnection) url.openConnection();

                httpclient.setRequestMethod("GET");

                // -1 means the response was not valid HTTP
                if (httpclient.getResponseCode() != -1) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpclient.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    in.close();

                    tmpMensaje = response.toString();

                    // Strips the XML string wrapper so that what is left is the JSON text.
                    tmpMensaje = tmpMensaje.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "")
                            .replace("</string>", "");

                    // The reply must hold a Config object with Mensaje and ClaveCorrecta; a
                    // missing field throws JSONException, caught below.
                    JSONObject jsonRootObject = new JSONObject(tmpMensaje);

                    JSONObject jsonObjectConfig = jsonRootObject.getJSONObject("Config");

                    Mensaje = jsonObjectConfig.getString("Mensaje");
                    ClaveCorrecta = jsonObjectConfig.getBoolean("ClaveCorrecta");

                    if (ClaveCorrecta) {
                        // The second request sends the same cleaned key under the parameter name
                        // ClaveChofer.
                        String ServicioWebInternetSE = "GetParametros/?ClaveChofer=" + URLEncoder.encode(mClave, "UTF-8");

                        URL urlSE = new URL(tmpWS + ServicioWebInternetSE);
                        HttpURLConnection httpclientSE = (HttpURLConnection) urlSE.openConnection();

                        httpclientSE.setRequestMethod("GET");
                        // If this second response code is -1, ClaveCorrecta is already true, so
                        // the key is still saved with the three modes at 0.
                        if (httpclientSE.getResponseCode() != -1) {
                            BufferedReader inSE = new BufferedReader(new InputStreamReader(httpclientSE.getInputStream()));
                            String inputLineSE;
                            StringBuffer responseSE = new StringBuffer();

                            while ((inputLineSE = inSE.readLine()) != null) {
                                responseSE.append(inputLineSE);
                            }

                            inSE.close();

                            tmpMensaje = responseSE.toString();

                            tmpMensaje = tmpMensaje.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "")
                                    .replace("</string>", "");

                            JSONObject jsonRootObjectSE = new JSONObject(tmpMensaje);

                            JSONObject jsonObjectConfigSE = jsonRootObjectSE.getJSONObject("Config");

                            // These three values are saved as ints and later read by GarviFen and
                            // the release path.
                            tmpModoEntregaAlbaranes = jsonObjectConfigSE.getInt("ModoEntregaAlbaranes");
                            tmpModoUsoGPS           = jsonObjectConfigSE.getInt("ModoUsoGPS");
                            tmpPermiteEscanerAlbaran= jsonObjectConfigSE.getInt("PermiteEscanerAlbaran");
                        }
                    }
                } else {
                    // Unlike the later exceptions, this returns at once, leaving ClaveCorrecta
                    // false.
                    Mensaje = "Error de conexión. Compruebe internet.";
                    return "";
                }
            } catch (IOException e) {
                Mensaje = "Error de conexión. Compruebe internet.";
            } catch (JSONException e) {
                Mensaje = "Error de conexión. Compruebe internet.";
            }

            // A rejected or failed check stores nothing and sends no broadcasts.
            if (!ClaveCorrecta)
                return "";

            SharedPreferences.Editor editor = preferences.edit();
            // Stores the key without its test marker. EntornoTest lets GarviFen point
            // Tags.WebService at the same environment on later starts.
            editor.putString("IdChofer", mClave);
            editor.putInt("EntornoTest", tmpEntornoTest);
            editor.putInt("ModoEntregaAlbaranes", tmpModoEntregaAlbaranes);
            editor.putInt("ModoUsoGPS", tmpModoUsoGPS);
            editor.putInt("PermiteEscanerAlbaran", tmpPermiteEscanerAlbaran);
            // Synchronous write, so the new key and modes are stored before the broadcasts go out.
            editor.commit();

            // Sent with the same action pair and IdAccion 1 that EliminarClave sends after
            // clearing.
            Intent i = new Intent();
            i.putExtra("IdAccion", 1);
            i.setAction(Tags.ACTION_STRING_SERVICE);
            sendBroadcast(i);

            Intent i2 = new Intent();
            i2.putExtra("IdAccion", 1);
            i2.setAction(Tags.GPS_SETPOSSERVICE_TOSERVICE);
            sendBroadcast(i2);

            return "";
        }
    }
}
