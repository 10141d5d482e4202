/*
 * Runs the package-reading step of a service: each code read, typed or scanned by camera, is
 * checked against the service's pipe-separated package list, where entries prefixed "0" are
 * pending and "1" are read. A read reaches TextoEscrito either by Enter or by a one-second pause
 * after the field holds three or more characters, but only in scanner mode. TextoEscrito starts a
 * RefrescarListas task. That task marks the entry in oServicio, appends a Comunicar record to
 * ListComunicar, and rebuilds the pending and read labels. Boton1 hands both shared objects on to
 * HojaDetalle, asking for confirmation first if any entry is still pending.
 */
package es.garvifen.garvifen;

import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.Servicio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscanerEntregar extends AppCompatActivity {
    private ImageButton mScanButton;
    public EditText Scan;
    public TextView Label1;
    public TextView LabelBultosPtes;
    public TextView LabelBultosLeidos;
    public TextView LabelBultosPtesEtiq;
    public TextView LabelLectura;
    public Button Boton1;
    
    public Toast toastBultos;
    /**
     * Arrives through the intent and grows by one element for each newly marked package. It is
     * then passed on to HojaDetalle, so records added here leave with it.
     */
    private Object[] ListComunicar;
    private Servicio oServicio;
    
    /**
     * Replaced by a new Timer on each qualifying text change and cancelled on every change. As a
     * result, only the last pause in typing fires a submission.
     */
    private Timer timer = new Timer();
    private final long DELAY = 1000; // milliseconds
    
    /**
     * While true, the auto-submit timer is never started, so manual typing is only submitted with
     * Enter.
     */
    private boolean isKeyboardOpen = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escaner_entregar);
        
        //Usar icono en la toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);
        
        //Cargar variables objetos.
        Boton1 = findViewById(R.id.Boton1);
        Scan = findViewById(R.id.Scan);
        LabelLectura = findViewById(R.id.LabelLectura);
        Label1 = findViewById(R.id.Label1);
        LabelBultosPtesEtiq = findViewById(R.id.LabelBultosPtesEtiq);
        LabelBultosPtes = findViewById(R.id.LabelBultosPtes);
        LabelBultosLeidos = findViewById(R.id.LabelBultosLeidos);
        mScanButton = findViewById(R.id.ScanButton);
        
        //Capturar variable entrantes.
        Intent InternIntent = getIntent();
        oServicio = (Servicio) InternIntent.getSerializableExtra("Entidad");
        ListComunicar = (Object[]) InternIntent.getSerializableExtra("ListComunicar");
        
        //Forzar una carga inicial de las listas.
        new RefrescarListas().execute();
        
        // Mantener el teclado oculto.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // Capturamos evento
        Scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field switches to manual mode, which turns off the timed auto-submit
                // so a half-typed code is not sent.
                TecladoEstado(true);
            }
        });
        
        // Capturamos evento
        Scan.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down half of Enter. Returning true consumes the key, so no
                // newline reaches the field and the release is not handled twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //Ocultar teclado.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Hiding the keyboard returns the screen to scanner mode, which re-enables
                    // auto-submit for the next read.
                    TecladoEstado(false);
                    
                    //Ejecutar acción sobre el texto leído.
                    TextoEscrito();
                    
                    return true;
                }
                return false;
            }
        });
        
        // Debounces scanner input: a scanner types characters in a quick burst, and each change
        // cancels the pending timer. For "ABC123", six changes arrive and only the timer from the
        // last one fires, 1000 ms later. Clearing the field in TextoEscrito also passes through
        // here, but with length 0 no new timer starts.
        Scan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                //cancel Timer.
                if (timer != null)
                    timer.cancel();
            }
            
            @Override
            public void afterTextChanged(final Editable s) {
                // user typed: start the timer.
                if (s.length() >= 3 && !isKeyboardOpen) {
                    // A cancelled Timer cannot schedule again, so a fresh one is created each
                    // time.
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() // Cuando termina el timer.
                            {
                                @Override
                                public void run() 
                                {
                                    // TimerTask runs on the timer's own thread, and TextoEscrito
                                    // touches the EditText, so it must be moved onto the UI
                                    // thread.
                                    runOnUiThread(new Runnable() 
                                    {
                                        public void run() 
                                        {
                                            TextoEscrito();
                                        }
                                    });
                                }
                            },
                            DELAY);
                }
            }
        });
        
        // Botón para avanzar a todas las entregas.
        Boton1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                // Only the finger-up event acts, giving one decision per touch. Returning true for
                // the other events keeps the gesture owned by this listener.
                if (m.getAction() != MotionEvent.ACTION_UP) return true;
                
                //Buscar bultos que no han sido recogidos
                String CodBultos[] = oServicio.getCodBultos().split(Pattern.quote("|"));
                boolean BultosPtesEti = false;
                
                // Any entry still starting with "0" means at least one package was not read. The
                // first one found is enough.
                for(String ObjCodBulto:CodBultos)
                {
                    if ( ObjCodBulto.startsWith("0") ) {
                        BultosPtesEti = true;
                        break;
                    }
                }
                
                if (BultosPtesEti==true) {
                    String Ventana_Mensaje = "";
                    // IdTipo 1 selects the pickup wording; any other value uses the delivery
                    // wording.
                    if ( oServicio.getIdTipo()==1 ) //RECOGIDA
                    {
                        Ventana_Mensaje = "No se han leído todos los bultos ¿Desea continuar con la recogida?";
                    }
                    else //ENTREGA.
                    {
                        Ventana_Mensaje = "No se han leído todos los bultos ¿Desea continuar con la entrega?";
                    }
                    
                    AlertDialog ventanaOkCancel = new AlertDialog.Builder(EscanerEntregar.this)
                            .setTitle("¡Atención!")
                            .setMessage(Ventana_Mensaje)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Continuing passes true, so HojaDetalle receives the
                                    // VieneDeEscanear flag.
                                    FinalizarPantalla(true);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Declining also leaves this screen for HojaDetalle, but
                                    // without the flag.
                                    FinalizarPantalla(false);
                                }
                            })
                            .show();
                }
                else
                {
                    // Every package is marked read, so the screen closes with the flag set and no
                    // question asked.
                    FinalizarPantalla(true);
                }
                
                return true;
            }
        });
        
        mScanButton.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                // Forces scanner mode so that the text set from the camera result is
                // auto-submitted by the watcher.
                TecladoEstado(false);
                
                // Launches a camera scan through ZXing's IntentIntegrator using
                // ScanCameraActivity. The answer comes back in onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(EscanerEntregar.this);
                integrator.setPrompt("Escanee un código de barras");
                integrator.setCameraId(0);
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(true);
                integrator.setCaptureActivity(ScanCameraActivity.class);
                
                integrator.initiateScan();
                
            }
        });
    }
    
    //Obtener resultados de scaneo.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // parseActivityResult yields null for request codes it did not start, and getContents is
        // null when the scan was cancelled. In both cases the field is left untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        
        if(result != null) {
            if(result.getContents() != null) {
                // Writing the code into the field triggers the TextWatcher, so a result of three
                // or more characters is submitted one second later.
                Scan.setText(result.getContents());
            }
        }
    }
    
    
    /**
     * Sends the current oServicio, with its updated package codes, and the grown ListComunicar to
     * HojaDetalle. Calling finish() removes this screen from the back stack.
     */
    private void FinalizarPantalla(Boolean pFinalizar)
    {
        // Abrir hoja de detalle en función de si el usuario ha leido o no los bultos.
        Intent HojaDetalle = new Intent(getBaseContext(), HojaDetalle.class);
        HojaDetalle.putExtra("Entidad", oServicio);
        HojaDetalle.putExtra("ListComunicar", ListComunicar);
        if (pFinalizar==true) { HojaDetalle.putExtra("VieneDeEscanear", true); }
        startActivity(HojaDetalle);
        finish();
    }
    
    /**
     * The text is read into the task's constructor before the field is cleared, so clearing does
     * not affect the read being processed.
     */
    public void TextoEscrito() {
        // Actualizar.
        new RefrescarListas(Scan.getText().toString()).execute();
        Scan.setText(""); //Borrar ultima lectura por teclado.
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Incremented here and decremented in onStop, so the counter rises by one while this
        // screen is started.
        Tags.APPOPEN++;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Tags.APPOPEN--;
    }
    
    /**
     * Each execution uses a new instance, so the label strings and warning flags start empty every
     * time. doInBackground fills them and onPostExecute applies them to the views.
     */
    class RefrescarListas extends AsyncTask<String, String, String> {
        private String _BultosPendientes = "";
        private String _BultosLeidos = "";
        
        private String _BultoLeido = "";
        
        private Boolean _AvisarBultoNoEncontrado = false;
        private Boolean _AvisarBultoRepetido = false;
        
        /**
         * Used for a refresh that only rebuilds the lists without marking anything.
         */
        public RefrescarListas() { _BultoLeido = ""; } // NO se añade lectura.
        public RefrescarListas(String BultoValidado) { // Se ha añadido un nuevo bulto.
            _BultoLeido =""+ BultoValidado;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    LabelBultosPtes.setText(_BultosPendientes);
                    LabelBultosLeidos.setText(_BultosLeidos);
                    
                    //Preparar botón para finalizar si ya se ha leído todos los bultos.
                    if (_BultosPendientes.equals("")) {
                        Boton1.setText("Finalizar!");
                        LabelBultosPtes.setVisibility(View.GONE);
                        LabelBultosPtesEtiq.setVisibility(View.GONE);
                    }
                    
                    //Avisar Bulto no encontrado
                    if (_AvisarBultoNoEncontrado==true) {
                        // Cancelling the previous toast stops warnings from queueing behind each
                        // other during fast reads.
                        if (toastBultos != null) {
                            toastBultos.cancel();
                        }
                        toastBultos = Toast.makeText(getApplicationContext(), "Bulto no encontrado", Toast.LENGTH_LONG);
                        toastBultos.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
                        toastBultos.show();
                    }
                    
                    //Avisar Bulto repetido
                    if (_AvisarBultoRepetido==true) {
                        if (toastBultos != null) {
                            toastBultos.cancel();
                        }
                        
                        toastBultos = Toast.makeText(getApplicationContext(), "Este bulto ya estaba leído", Toast.LENGTH_LONG);
                        toastBultos.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
                        toastBultos.show();
                    }
                }
            });
        }
        
        @Override
        protected String doInBackground(String... args) {
            // Example with codes "0123|1456": reading "456" flags a repeat, reading "123" turns
            // the list into "1123|1456", and reading "789" plays the error sound and flags
            // not-found.
            Boolean BultoEncontrado = false;

            boolean EsBultoCorrecto = (!_BultoLeido.equals(""));
            
            // Actualizar bultos leidos para su gestion.
            if (EsBultoCorrecto) {
                ///////////////////////////////////////////////////////////////////////////////////////////////////////////
                // 1) Buscar si el bulto leido ya estaba con 1 //
                for (String ObjCodBulto : oServicio.getCodBultos().split(Pattern.quote("|"))) {
                    // A match against an entry already prefixed "1" is a repeat. Clearing
                    // _BultoLeido stops the later steps from marking it again or reporting it as
                    // not found.
                    if (ObjCodBulto.equals("1" +_BultoLeido) ) {
                        _BultoLeido ="";
                        _AvisarBultoRepetido=true;
                    }
                }
                
                ///////////////////////////////////////////////////////////////////////////////////////////////////////////
                // 2) Buscar bulto leido para marcarlo en la BBDD.
                for (String ObjCodBulto : oServicio.getCodBultos().split(Pattern.quote("|"))) {
                    // A read counts as existing whether its entry is pending or already read.
                    if (ObjCodBulto.equals("0"+_BultoLeido) || ObjCodBulto.equals("1"+_BultoLeido) ) {
                        BultoEncontrado = true; //El bulto leído existe.
                    }
                }
                
                //Avisar por sonido que el bulto no ha sido encontrado.
                if ((BultoEncontrado==false) && (!_BultoLeido.equals("")) ) {
                    try {
                        // Plays the app's raw error sound as a ringtone. Any exception is only
                        // printed, so the visual warning still follows.
                        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/sonido_error");
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    _AvisarBultoNoEncontrado = true;
                }
                
                //Añadir bulto a la lista.
                if (BultoEncontrado) {
                    //Paso1.
                    //Actualizar el codigo de bultos del servicio.
                    String CodBultos = oServicio.getCodBultos()+""; //Copia
                    // This flips the prefix from 0 to 1 of each whole entry equal to the read. For
                    // example, "0123|0456" with the read "456" becomes "0123|1456", and
                    // "0123|01234" with the read "123" becomes "1123|01234".
                    CodBultos = CodBultos.replaceAll("(?<![^|])0" + Pattern.quote(_BultoLeido) + "(?![^|])", Matcher.quoteReplacement("1" + _BultoLeido));
                    // Mutates the shared oServicio, so the list rebuild below and
                    // FinalizarPantalla both see the new prefix.
                    oServicio.setCodBultos(CodBultos);
                    
                    
                    //Paso2.
                    //Incluir en tabla comunicar.
                    // Crear marcaje horario.
                    String sMarcaje = "";
                    // Builds a 14-digit day-month-year-hour-minute-second stamp, stored as the
                    // record's Campo.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
                    sMarcaje = dateFormat.format(new Date());
                    
                    Comunicar nuevo_comunicar = new Comunicar();
                    nuevo_comunicar.setCampo(sMarcaje);
                    nuevo_comunicar.setValor(_BultoLeido);
                    // The record carries the read code as Valor and points at the service through
                    // its server id.
                    nuevo_comunicar.setIdObjeto(oServicio.getIdServidor());
                    nuevo_comunicar.setIdOperacion(0); //Editar.
                    nuevo_comunicar.setIdEstado(1); //En curso.
                    nuevo_comunicar.setIdClase(10); //LEIDO.
                    
                    // The array is copied one longer and the new record is put in the last slot.
                    // Earlier records keep their order.
                    ListComunicar = Arrays.copyOf(ListComunicar, ListComunicar.length + 1);
                    ListComunicar[ListComunicar.length - 1] = nuevo_comunicar;
                    
                    try {
                        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/sonido_ok");
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Creación de las 2 cadenas de texto. Bultos leidos y pendientes.
            String CodBultos[]= oServicio.getCodBultos().split(Pattern.quote("|"));
            // Entries starting with "0" go to the pending text and entries starting with "1" go to
            // the read text. The prefix is stripped and entries are joined with newlines. For
            // "0123|1456" this gives pending "123" and read "456"; entries with any other first
            // character appear in neither.
            for(String _Bultos:CodBultos) {
                //Bultos.
                if (_Bultos.startsWith("0")) {
                    if (_BultosPendientes.equals("")==false) { _BultosPendientes +="\n"; }
                    _BultosPendientes+=_Bultos.substring(1);
                }
                if (_Bultos.startsWith("1")) {
                    if (_BultosLeidos.equals("")==false) { _BultosLeidos +="\n"; }
                    _BultosLeidos+=_Bultos.substring(1);
                }
            }
            // onPostExecute does not use this result; it reads the instance fields instead.
            return "";
        }
    }
    
    /**
     * Sets the mode flag that gates auto-submit and shows the matching mode text in LabelLectura.
     */
    void TecladoEstado(boolean pKeyboardOpen) {
        if (pKeyboardOpen==true)
        {
            isKeyboardOpen=true;
            LabelLectura.setText("Lectura manual");
        } else {
            LabelLectura.setText("Lectura por escáner");
            isKeyboardOpen=false;
        }
    }
    
    /**
     * Back is swallowed, so this screen can only be left through Boton1.
     */
    @Override
    public void onBackPressed() { }
}
