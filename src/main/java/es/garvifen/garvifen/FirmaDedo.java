/*
 * Captures a finger-drawn signature and the signer's DNI. Saving writes a 480x320 JPEG into a
 * FotoFirma folder and appends a Comunicar record with the file path and "DNI|" plus the DNI to
 * ListComunicar. Save always continues to HojaDetalle, adding VieneDeEscanear only when
 * GuardarFirma returned 0. Cancel goes there with the received list unchanged and no flag, and the
 * back key is ignored.
 */
package es.garvifen.garvifen;

import Adapters.PaintView;

import BaseDatos.Comunicar;
import BaseDatos.Servicio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class FirmaDedo extends AppCompatActivity {
    public Button btnSave;
    public Button btnCancel;
    private EditText mDNI;
    private ImageButton btnErase;
    
    private PaintView mPaintView;
    private LinearLayout mLlCanvas;
    
    private Servicio oServicio;
    private Object[] ListComunicar;
    
    /**
     * Holds the Base64 PNG text produced by the last BitMapToString call.
     */
    String Front_Image = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_dedo);
        
        //Usar icono en la toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);
        
        //Cargar boton.
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
        mDNI = findViewById(R.id.DNI);
        btnErase = findViewById(R.id.btnErase);

        //Capturar variable entrantes.
        Intent InternIntent = getIntent();
        oServicio = (Servicio) InternIntent.getSerializableExtra("Entidad");
        ListComunicar = (Object[]) InternIntent.getSerializableExtra("ListComunicar");

        //Cargar valores de las variables.
        mLlCanvas = findViewById(R.id.llCanvas);
        // Placed at index 0 of the container, ahead of any children the layout already declares
        // there.
        mPaintView = new PaintView(getBaseContext(), null);
        mLlCanvas.addView(mPaintView,0);
        mPaintView.requestFocus();


        // Cargar acciones.
        //Convertir minusculas en mayusculas.
        InputFilter[] filterArray = mDNI.getFilters();
        InputFilter[] newFilterArray = new InputFilter[filterArray.length + 1];
        System.arraycopy(filterArray, 0, newFilterArray, 0, filterArray.length);
        newFilterArray [filterArray.length] = new InputFilter.AllCaps();
        mDNI.setFilters(newFilterArray);
        
        //Acciones de los botones.
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                //Comprobar que si rellena el DNI.
                if (mDNI.getText().toString().equals("")) {
                    Toast.makeText( getApplicationContext(), "DNI requerido" , Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Returns 0 on success and -1 when the file could not be created or written.
                int ComprobarErrores = GuardarFirma();
                
                //No habrá más avisos, por lo que si se pulsa OK siempre se cerrará la ventana.
                Intent HojaDetalle = new Intent(v.getContext(), HojaDetalle.class);
                HojaDetalle.putExtra("Entidad", oServicio);
                HojaDetalle.putExtra("ListComunicar", ListComunicar);
                if (ComprobarErrores>=0) { HojaDetalle.putExtra("VieneDeEscanear", true); } //Sin error.
                startActivity(HojaDetalle);
                finish();
            }
        });
        
        // Leaves without saving, so no signature record is added and no flag is sent.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Abrir hoja de detalle en función de si el usuario ha leido o no los bultos..
                Intent HojaDetalle = new Intent(v.getContext(), HojaDetalle.class);
                HojaDetalle.putExtra("Entidad", oServicio);
                HojaDetalle.putExtra("ListComunicar", ListComunicar);
                startActivity(HojaDetalle);
                finish();
            }
        });

        btnErase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPaintView.clear();
            }
        });
    }
    
    
    @Override
    public void onBackPressed() { }

    private int GuardarFirma() {
        //Ruta a guardar.
        File myDirectory;
        // From Android Q on, the app-specific external directory is used. Earlier versions write
        // under the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            myDirectory = new File(getExternalFilesDir(null)+"/FotoFirma"); //Escritura obsoleta en sistemas Q o superior.
        } else {
            File root = Environment.getExternalStorageDirectory();
            myDirectory = new File(root.getAbsolutePath()+"/FotoFirma");
        }
        myDirectory.mkdirs();
        
        // mkdirs returns false instead of throwing, so a second try is made only if the folder
        // still does not exist.
        if (!myDirectory.exists()) {   myDirectory.mkdirs(); }
        
        //Nombre del fichero.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file;
        try {
            // createTempFile inserts generated characters between the timestamp prefix and ".JPG".
            // Two saves within the same second therefore still get different names.
            file = File.createTempFile( timeStamp, ".JPG", myDirectory );
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
                        
        String RutaFirma = file.getAbsolutePath();
        //Guardar fichero
        try {
            FileOutputStream mFileOutStream = new FileOutputStream(file);
            
            Bitmap bitmap = mPaintView.getBitmap();
            // The output is always 480x320. The drawing is stretched to fill it whatever the paint
            // view's size or aspect ratio.
            Bitmap outputBitmap = Bitmap.createBitmap(480 , 320, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            Canvas canvas = new Canvas(outputBitmap);
            
            // Filling with white first means any transparent pixels of the drawing come out white
            // in the JPEG.
            canvas.drawRect(new Rect(0,0,480,320),paint);
            canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(0,0,480,320), null);
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutStream);
            mFileOutStream.close();
            
            
            // Stores the Base64 copy in Front_Image. The returned string is not used here.
            BitMapToString(outputBitmap);
            Toast.makeText( getApplicationContext(), "Firma guardada" , Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText( getApplicationContext(), "Error en captura" , Toast.LENGTH_SHORT).show();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText( getApplicationContext(), "File error" , Toast.LENGTH_SHORT).show();
            return -1;
        }
        
        String sMarcaje = "";
        // Unlike the scan stamp, this one holds only day, month and year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
        sMarcaje = dateFormat.format(new Date());
        
        Comunicar nuevo_comunicar = new Comunicar();
        // Unlike scan records, IdObjeto is 0 and the service is referenced through IdServidor,
        // with the service's own type copied in.
        nuevo_comunicar.setIdClase(4); //OBJETO=Firma.
        nuevo_comunicar.setIdTipo(oServicio.getIdTipo());
        nuevo_comunicar.setIdObjeto(0);
        nuevo_comunicar.setIdServidor(oServicio.getIdServidor());
        nuevo_comunicar.setIdEstado(0); //Pte integracion.
        nuevo_comunicar.setCampo(sMarcaje);
        nuevo_comunicar.setValor(RutaFirma); //RUTA FOTO FIRMA.
        // For a DNI of "ABC1", Valor2 becomes "DNI|ABC1".
        nuevo_comunicar.setValor2("DNI|"+mDNI.getText().toString()); //Datos del firmante.
        
        // Grows the array by one and puts the record last. The grown array is what the save
        // handler passes to HojaDetalle.
        ListComunicar = Arrays.copyOf(ListComunicar, ListComunicar.length + 1);
        ListComunicar[ListComunicar.length - 1] = nuevo_comunicar;
        
        //Retorno positivo.
        return 0;
    }
    
    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value of 60 here. The bytes are
     * encoded with Base64.DEFAULT, which adds line breaks.
     */
    public String BitMapToString(Bitmap userImage1) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        userImage1.compress(Bitmap.CompressFormat.PNG, 60, baos);
        byte[] b = baos.toByteArray();
        
        Front_Image = Base64.encodeToString(b, Base64.DEFAULT);
        
        return Front_Image;
    }
    
}
