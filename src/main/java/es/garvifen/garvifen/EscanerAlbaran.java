/*
 * Screen where the driver sends codes, typed into Scan or read with the ZXing camera scanner, to
 * the web service call SetEscanerAlbaran. Boton1 and Boton2 set Operacion to 0 or 1, and that
 * value is sent with the driver id. Text reaches TextoEscrito either at once through Enter, or,
 * while the field is not in manual mode, one second after the last change when at least 3
 * characters are present. Each submission starts a CargarDato task that does the GET in the
 * background and parses a "result|text" reply. Back to the UI thread, it lists accepted codes,
 * shows errors and plays a sound. onStart and onStop keep the shared counter Tags.APPOPEN.
 */
package es.garvifen.garvifen;

import Adapters.Parametros;
import Adapters.Tags;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class EscanerAlbaran extends AppCompatActivity {
    public Button Boton1;
    public Button Boton2;
    public EditText Scan;
    public TextView Label1;
    public TextView LabelLectura;
    public TextView LabelContenidoTitulo;
    public TextView LabelContenido;
    AlertDialog alerta;
    private String IdChofer;
    private ImageButton mScanButton;
    private ProgressDialog progress;

    /**
     * Created here so the cancel in onBackPressed always has an object. A new Timer replaces it
     * for each scheduled submission.
     */
    private Timer timer = new Timer();
    /**
     * Pause in milliseconds after the last text change before the automatic submission.
     */
    private final long DELAY = 1000;
    /**
     * True after the field is tapped and false after Enter or the camera button. While it is true,
     * the timer path is off and only Enter submits.
     */
    private boolean isKeyboardOpen = false;
    /**
     * Per the labels, 0 adds and 1 removes packages; it is sent as IdOperacion. Its value is
     * copied into each CargarDato when the task is created, so a later button tap does not change
     * a pending request.
     */
    private int Operacion = 0;
    /**
     * Set to 1 from a background task whenever a reply contains a "|", even when that reply
     * reports an error. onBackPressed reads it to decide on the broadcast.
     */
    private int vCambios = 0;

    ///////////////////////////////////////////////////////
    //Activando/desactivando los metodos de la aplicación//
    ///////////////////////////////////////////////////////

    @Override
    //Ejecutado al cargar la actividad
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escaner_albaran);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        //Obteniendo los componentes de en la vista
        Boton1 = findViewById(R.id.Boton1);
        Boton2 = findViewById(R.id.Boton2);

        Scan = findViewById(R.id.Scan);
        LabelLectura = findViewById(R.id.LabelLectura);
        Label1 = findViewById(R.id.Label1);
        LabelContenidoTitulo = findViewById(R.id.LabelContenidoTitulo);
        LabelContenido = findViewById(R.id.LabelContenido);
        mScanButton = findViewById(R.id.ScanButton);

        // Ocultar teclado al abrir la actividad
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Parametros param = new Parametros();
        // Read once when the screen is created; every task sends this value as ClaveChofer.
        IdChofer = param.getString(getApplicationContext(), Parametros.TipoS.IdChofer);

        // Tapping the field switches to manual mode, which turns off automatic submission.
        Scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Abre el teclado
                TecladoEstado(true);
            }
        });

        //declaring keylistener for enter button
        Scan.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //if keydown and "enter" is pressed
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //hide edittext from view
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    //Cierra el teclado
                    TecladoEstado(false);
                    // Submits whatever the field holds; the 3-character minimum applies only to
                    // the timer path.
                    TextoEscrito();
                    return true;
                }
                return false;
            }
        });

        Scan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Simulate avoid to read until remove timer

                if (timer != null) {
                    // Every change cancels the pending submission, so each keystroke or scanned
                    // character restarts the one-second wait.
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Example: a scanner writes "12345" in quick succession. Each character cancels
                // the previous timer and schedules a new one, so TextoEscrito runs once, 1000 ms
                // after the "5". With only "12", nothing is sent until Enter is pressed.
                if (s.length() >= 3 && !isKeyboardOpen) {
                    // Simulate a timeout

                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer's own thread, and TextoEscrito
                            // touches views, so the call is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextoEscrito();
                                }
                            });
                        }
                    }, DELAY);
                }
            }
        });

        //Sucesos de los botones
        Boton1.setOnTouchListener(new View.OnTouchListener(){
            // A touch listener runs for every touch event of a gesture, not only once per tap.
            // Each event re-applies the same state, and returning true consumes the touch.
            public boolean onTouch(View v, MotionEvent event)
            {
                Label1.setText("Añadir bultos");

                Drawable check = getResources().getDrawable(R.drawable.ic_check_right);
                Boton1.setCompoundDrawablesWithIntrinsicBounds(null, null, check, null);
                Boton2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                Operacion = 0;

                return true;
            }
        });
        Boton2.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event)
            {
                Label1.setText("Quitar bultos");

                Drawable check = getResources().getDrawable(R.drawable.ic_check_right);
                Boton1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                Boton2.setCompoundDrawablesWithIntrinsicBounds(null, null, check, null);
                Operacion = 1;

                return true;
            }
        });
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving manual mode lets the scanned text placed in Scan go through the timer
                // path.
                TecladoEstado(false); //Cierra el teclado

                IntentIntegrator integrator = new IntentIntegrator(EscanerAlbaran.this);
                integrator.setPrompt("Escanee un código de barras");
                // The scanned value comes back through onActivityResult.
                integrator.setCameraId(0);
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(true);
                integrator.setCaptureActivity(ScanCameraActivity.class);
                integrator.initiateScan();
            }
        });
    }

    void TecladoEstado(boolean pEstadoTeclado)
    {
        if (pEstadoTeclado) {
            isKeyboardOpen = true ;
            LabelLectura.setText("Lectura manual");
        } else {
            LabelLectura.setText("Lectura por escáner");
            isKeyboardOpen = false ;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                data);
        // parseActivityResult returns null for request codes that did not come from the
        // integrator, and a cancelled scan has null contents.
        if (result != null) {

            if (result.getContents() != null) {
                // Setting the text fires the TextWatcher. A code of 3 or more characters is then
                // sent after DELAY; a shorter one stays in the field until Enter.
                Scan.setText(result.getContents());
            }

        }
    }

    public void TextoEscrito()
    {
        // An empty field sends nothing.
        if (Scan.getText().toString().equals("")) {
            return;
        }

        CargarDato task = new CargarDato(
                EscanerAlbaran.this
                , Scan.getText().toString()
                , Operacion);
        // The thread pool lets several tasks run at once, so their replies may finish in a
        // different order from the one in which the codes were entered.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Clearing the field fires the TextWatcher again: it cancels any pending timer, and the
        // empty text schedules nothing.
        Scan.setText("");
    }

    @Override
    //Ejecutado cuando presionamos la flecha atras
    public void onBackPressed()
    {
        // Broadcasts only if at least one reply was parsed while this screen was open.
        if (vCambios != 0) {
            Intent i = new Intent();
            i.setAction(Tags.ACTION_STRING_SERVICE);
            sendBroadcast(i);
        }
        // A code still waiting for its delay is not sent from a closed screen.
        timer.cancel();
        //Mostramos la actividad anterior
        Intent myIntent = new Intent(this, MainActivity.class);
        // Opens MainActivity and finishes this screen instead of using the default back behaviour.
        this.startActivity(myIntent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incremented here and decremented in onStop, so it counts this screen while it is
        // started.
        Tags.APPOPEN +=1;
    }

    @Override
    public void onStop() {
        super.onStop();
        Tags.APPOPEN -= 1;
    }

    //////////////////////
    //Cargandos los datos//
    //////////////////////

    class CargarDato extends AsyncTask<String,String, String> {
        ProgressDialog progress;
        private String Escaner;
        private int Operacion = 0;
        /**
         * Holds the first field of the reply. It stays 0 when no reply was parsed; values other
         * than 0 and 1 show nothing and play no sound.
         */
        int Resultado = 0;
        /**
         * Shown in the toast when the request fails or the reply has no "|".
         */
        String ResultadoTexto = "Error desconocido";
        private Context context;
        private MediaPlayer mMediaPlayer;

        public CargarDato (Context pContext, String pEscaner, int pOperacion)
        {
            Escaner = pEscaner;
            Operacion = pOperacion;
            this.context = pContext;
        }

        @Override
        protected void onPreExecute() {
            //You can set up your progress bar and/or history data for progress bar here
            super.onPreExecute();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = new ProgressDialog(context);
                    progress.setTitle("Un momento");
                    progress.setMessage("Cargando datos...");
                    progress.setCancelable(false);
                    progress.show();
                }
            });

            // Reset before the background work so each run starts from the failure defaults.
            Resultado = 0;
            ResultadoTexto = "Error desconocido";
        }

        protected void onPostExecute(String param) {
            //Done loading! Do whatever now
            super.onPostExecute(param);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    if (Resultado == 1)
                    {
                        // Removes an earlier copy of the whole line before prepending, so an accepted
                        // code appears once, at the top. Escaner is URL-encoded by this point, so
                        // "A B" is listed as "A+B".
                        if (("\n" + LabelContenido.getText().toString()).contains("\n" + Escaner + "\n")) {
                            LabelContenido.setText(("\n" + LabelContenido.getText().toString()).replace("\n" + Escaner + "\n", "\n").substring(1));
                        }
                        LabelContenido.setText(Escaner + "\n" + LabelContenido.getText().toString());
                    }

                    if (Resultado == 0)
                    {
                        Toast.makeText(getBaseContext(), ResultadoTexto, Toast.LENGTH_SHORT).show();

                        //Reproduciendo un sonido por fallo
                        try {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }

                            // MediaPlayer.create returns null when the sound cannot be loaded. The
                            // next call then throws, and the catch only logs it.
                            mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sonido_error);
                            // Releasing the player when playback ends frees it without waiting for
                            // another task.
                            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.release();
                                        mMediaPlayer = null;
                                    }
                                }
                            });
                            mMediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception exception){
                            exception.printStackTrace();
                        }
                    }

                    if (Resultado == 1)
                    {
                        //Reproduciendo un sonido por okey
                        try {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                            mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sonido_ok);
                            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.release();
                                        mMediaPlayer = null;
                                    }
                                }
                            });
                            mMediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception exception){
                            exception.printStackTrace();
                        }
                    }
                }
            });
        }

        protected String doInBackground(String... params) {
            URL url;
            BufferedReader input;
            StringBuffer response;
            int responseCode;

            try {
                // UTF-8 encoding of the code, so spaces and symbols survive the query string.
                // UnsupportedEncodingException is an IOException and falls into the catch below.
                Escaner = URLEncoder.encode(Escaner, "utf-8");

                String Llamada = "SetEscanerAlbaran/?Escaner={Escaner}&IdOperacion={IdOperacion}&ClaveChofer={ClaveChofer}";
                // Example: Escaner "AB 1", Operacion 1 and IdChofer "7" give
                // "SetEscanerAlbaran/?Escaner=AB+1&IdOperacion=1&ClaveChofer=7". IdChofer is
                // inserted as it stands.
                String LlamadaRequest = Llamada.replace("{Escaner}",""+Escaner)
                        .replace("{ClaveChofer}", ""+IdChofer)
                        .replace("{IdOperacion}", ""+Operacion);

                url = new URL(Tags.WebService+LlamadaRequest);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                responseCode = httpURLConnection.getResponseCode();
                // A -1 code skips parsing, so Resultado stays 0 with the default text.
                if (responseCode != -1) {
                    input = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    response = new StringBuffer();

                    String inputLine;
                    while ((inputLine = input.readLine()) != null)
                        response.append(inputLine);
                    input.close();

                    String Respuesta = response.toString().replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">","").replace("</string>","").replace("\n", "");

                    // Example: "1|texto" gives Resultado 1 and ResultadoTexto "texto", while
                    // "0|texto" shows "texto" in a toast. Fields after the second are ignored, and
                    // a reply without "|" keeps the defaults.
                    if (Respuesta.split("\\|").length > 1) {
                        vCambios = 1;
                        Resultado = Integer.parseInt(Respuesta.split("\\|")[0]);
                        ResultadoTexto = Respuesta.split("\\|")[1];
                    }
                }
            } catch (IOException e) {}
            // onPostExecute reads the task's fields, not this return value.
            return null;
        }
    }
}
