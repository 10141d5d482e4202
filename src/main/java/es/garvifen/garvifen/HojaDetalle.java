/*
 * Shows one pickup or delivery service to the driver and gathers that service's pending changes (a
 * delivery or pickup mark, a payment mode and photos) in ListComunicar until they are sent or
 * discarded. onCreate takes the service and the list from the intent or from saved state, paints
 * them with PintarServicio and wires the buttons and menu items to the Click* handlers. A photo
 * request passes through runtime-permission launchers to the camera app. onActivityResult then
 * shrinks the file with ReduceImage and records it with setImagePteComunicar, which repaints.
 * Scanner, incidence and signature screens are started with the service and the list as extras,
 * and this screen finishes after starting them. Saving hands the list to ComunicarBL and returns
 * to MainActivity.
 */
package es.garvifen.garvifen;

import Adapters.ComunicarBL;
import Adapters.Parametros;
import Adapters.Tags;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;
import BaseDatos.Servicio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;

/*
* NOTAS:
* ORIENTACION->
* 0: horizontal
* 1: vertical
* SOLICITUD_CAPTURAR_FOTOBULTOS
* SOLICITUD_CAPTURAR_FOTOCONFORME
 */

public class HojaDetalle extends AppCompatActivity {

    /**
     * These codes serve as the Comunicar class id of a photo record (setImagePteComunicar) and
     * also choose the storage folder in createImageFile. This class reads class 1 as the delivery
     * mark and class 2 as an incidence, so these values must stay clear of 1 and 2. Class 4 also
     * means "conforme pending" to HayConformePteGuardar.
     */
    private static final int SOLICITUD_CAPTURAR_FOTOBULTOS = 3;
    private static final int SOLICITUD_CAPTURAR_FOTOCONFORME = 4;
    private static final int SOLICITUD_CAPTURAR_FOTOALBCLI = 11;

    private Menu menu;
    public TextView Rotulo;
    public TextView Numero;
    public TextView Poblacion;
    public TextView Direccion;
    public TextView Telefono;
    public TextView Totales;
    public TextView Franja;
    public TextView Notas;
    public TextView Medidas;
    public ImageView FotoEstado;
    public TextView Estado;
    public Button Boton1;
    public Button Boton2;
    public Button Boton3;
    public Button Boton4;
    private LinearLayout LinearLayoutButtonOK;
    private LinearLayout LinearLayoutButtonKO;
    private LinearLayout LinearLayoutMedidas;
    private RelativeLayout DatosDireccion2;
    public Button BotonOK;
    public Button BotonKO;
    public TextView Nombre2;
    public TextView Direccion2;
    public TextView Poblacion2;
    public TextView Provincia2;
    public RelativeLayout IcoGoogleMaps;
    public Button BotonGoogleMaps;
    private RelativeLayout CobrarLayout;
    private TextView CobrarTotal;
    private TextView CobrarResumen;
    private TextView Ordenante;
    private TextView LabelOriNombre;
    private TextView LabelOrdenante;
    private TextView OriNombre;

    ProgressDialog progress;

    /**
     * The service on screen. Its state is changed locally by PintarServicio and
     * MarcarEntregaRecogida, and it is passed as "Entidad" to every screen opened from here.
     */
    private Servicio oServicio;
    /**
     * Pending changes for this service, kept in the order they were made: class 1 is the mark,
     * class 2 counts as an incidence, and 3, 4 and 11 are photos. The shown state, the save
     * button's label and whether save/discard are visible are all derived from this list.
     */
    private List<Comunicar> ListComunicar = new ArrayList<>();
    /**
     * Set once the screen has been reached from the scanner. ClickButtonEntregado then skips the
     * redirect to EscanerEntregar, so the packages are not scanned a second time. It is kept
     * across recreation.
     */
    private Boolean VieneDeEscanear = false;

    //Variables para el uso de foto con permisos
    private String mCurrentPhotoPath;
    /**
     * Set by each Hacer* photo method before createImageFile, which needs it to choose the folder,
     * and read again in setImagePteComunicar after the camera returns. This field and the photo
     * path are saved with the instance state because the activity can be recreated while the
     * camera app is in front.
     */
    private int mCurrentPhotoType;

    private GridLayout mGridLayout;

    /**
     * Is 1 only when the stored parameter equals exactly 1; any other stored value leaves it at 0.
     * In mode 0 the fourth button takes the customer albarán photo and the menu item takes the
     * conforme. Mode 1 swaps both.
     */
    private int ModoEntregaAlbaranes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hoja_detalle);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        Rotulo = findViewById(R.id.Rotulo);
        Numero = findViewById(R.id.Numero);
        Poblacion = findViewById(R.id.Poblacion);
        Direccion = findViewById(R.id.Direccion);
        Telefono = findViewById(R.id.Telefono);
        Totales = findViewById(R.id.Totales);
        Franja = findViewById(R.id.Franja);
        Notas = findViewById(R.id.Notas);
        Medidas = findViewById(R.id.Medidas);
        FotoEstado = findViewById(R.id.FotoEstado);
        Estado = findViewById(R.id.Estado);
        Boton1 = findViewById(R.id.Boton1);
        Boton2 = findViewById(R.id.Boton2);
        Boton3 = findViewById(R.id.Boton3);
        Boton4 = findViewById(R.id.Boton4);
        LinearLayoutButtonOK = findViewById(R.id.LinearLayoutButtonOK);
        LinearLayoutButtonKO = findViewById(R.id.LinearLayoutButtonKO);
        LinearLayoutMedidas = findViewById(R.id.LinearLayoutMedidas);
        DatosDireccion2 = findViewById(R.id.DatosDireccion2);
        BotonOK = findViewById(R.id.BotonOK);
        BotonKO = findViewById(R.id.BotonKO);
        Nombre2 = findViewById(R.id.Nombre2);
        Direccion2 = findViewById(R.id.Direccion2);
        Poblacion2 = findViewById(R.id.Poblacion2);
        Provincia2 = findViewById(R.id.Provincia2);
        IcoGoogleMaps = findViewById(R.id.IcoGoogleMaps);
        BotonGoogleMaps = findViewById(R.id.BotonGoogleMaps);
        CobrarLayout = findViewById(R.id.CobrarLayout);
        CobrarTotal = findViewById(R.id.CobrarTotal);
        CobrarResumen = findViewById(R.id.CobrarResumen);
        Ordenante = findViewById(R.id.Ordenante);
        LabelOriNombre = findViewById(R.id.LabelOriNombre);
        LabelOrdenante = findViewById(R.id.LabelOrdenante);
        OriNombre = findViewById(R.id.OriNombre);

        ModoEntregaAlbaranes = 0;
        Parametros oParametros = new Parametros();
        int iModoEntregaAlbaranes = oParametros.getInt(getApplicationContext(), Parametros.TipoI.ModoEntregaAlbaranes);
        if(iModoEntregaAlbaranes == 1 ){
            ModoEntregaAlbaranes = 1;
        }

        Intent intent = getIntent();
        // The caller must supply the Servicio under "Entidad", because PintarServicio and nearly
        // every handler dereference oServicio without a null check.
        oServicio = (Servicio)intent.getSerializableExtra("Entidad");

        // Every sender in this class packs the list with toArray(), so it arrives as Object[].
        // Each element is cast back to Comunicar, so any other element type would throw
        // ClassCastException. A null array leaves the list empty.
        Object[] obj = (Object[])intent.getSerializableExtra("ListComunicar");
        // Recreated while the camera app was open: the screen takes back its own state.
        if (savedInstanceState != null) {
            oServicio = (Servicio) savedInstanceState.getSerializable("Entidad");
            obj = (Object[]) savedInstanceState.getSerializable("ListComunicar");
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            mCurrentPhotoType = savedInstanceState.getInt("mCurrentPhotoType");
            VieneDeEscanear = savedInstanceState.getBoolean("VieneDeEscanear");
        }
        if(obj!=null){
            for(int i=0;i<obj.length;i++){
                ListComunicar.add((Comunicar)obj[i]);
            }
        }

        // Only the extra's presence counts, not its value. A service still pending (estado below
        // 2) continues delivery here, before the screen is painted and the buttons are wired; a
        // recreated screen has done so already.
        if(savedInstanceState == null && intent.getSerializableExtra("VieneDeEscanear")!=null){
            VieneDeEscanear = true;
            if(oServicio.getIdEstado()<2){
                ClickButtonEntregado();
            }
        }

        // Painting has to come after the restore above, because the save buttons' label and
        // visibility are read from ListComunicar.
        PintarServicio();

        setButtonEntregado(); //Marcar entregado
        setButtonFotoBultos();
        setButtonIncidencia();
        setButtonOK();
        setButtonKO();
        setButtonIcoGeolocalizacion();
        setButtonTelefono();

        // The same parameter also sets the menu title in PintarMenu and the menu routing in
        // onOptionsItemSelected, so all three stay consistent for one mode.
        if(ModoEntregaAlbaranes == 0){
            setButtonFotoAlbCliente();
        }else{
            setButtonFotoConforme();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is stored as Object[], which matches the cast in onCreate. The photo path has
        // to survive so that onActivityResult can still reduce and record the file if the activity
        // was recreated while the camera was open.
        outState.putSerializable("Entidad", oServicio);
        outState.putSerializable("ListComunicar", ListComunicar.toArray());
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putInt("mCurrentPhotoType", mCurrentPhotoType);
        outState.putBoolean("VieneDeEscanear", VieneDeEscanear);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu Menu) {
        getMenuInflater().inflate(R.menu.menu_opciones1, Menu);
        this.menu = Menu;

        // Pickups (tipo 1) lose the conforme photo and signature items. PintarMenu depends on
        // this, because it looks up MCFotoConforme only for tipo 2.
        if(oServicio.getIdTipo() == 1){
            Menu.removeItem(R.id.MCFotoConforme);
            Menu.removeItem(R.id.MCFirma);
        }

        PintarMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.MCRecEnt) {
            ClickButtonEntregado();
            return true;
        } else if (item.getItemId() == R.id.MCIncidencia) {
            ClickButtonIncidencia();
            return true;
        } else if (item.getItemId() == R.id.MCFotoBultos) {
            ClickButtonFotoBultos();
            return true;
        } else if (item.getItemId() == R.id.MCFotoConforme) {
            // In mode 0 the menu item takes the conforme (photo or signature); in mode 1 it takes
            // the customer albarán photo.
            if(ModoEntregaAlbaranes == 0) {
                ClickButtonConforme();
            }else{
                ClickButtonAlbCliente();
            }

            return true;
        } else if (item.getItemId() == R.id.MCMapa) {
            ClickButtonMapa();
            return true;
        } else if (item.getItemId() == R.id.MCFirma) {
            HacerFirma();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void PintarMenu(){
        // PintarServicio calls this during onCreate, before the menu has been inflated, so it does
        // nothing then. onCreateOptionsMenu calls it again once the menu exists.
        if(oServicio != null){
            if(menu!=null){
                if(oServicio.getIdTipo()==1)
                    menu.findItem(R.id.MCRecEnt).setTitle("Recogido");
                if(oServicio.getIdTipo()==2)
                    menu.findItem(R.id.MCRecEnt).setTitle("Entregado");
                if(oServicio.getIdTipo()==2) {
                    if(ModoEntregaAlbaranes == 0){
                        menu.findItem(R.id.MCFotoConforme).setTitle("Foto conforme");
                    }else{
                        menu.findItem(R.id.MCFotoConforme).setTitle("Foto alb. cliente");
                    }
                }
                menu.findItem(R.id.MCMapa).setEnabled(true);

                // States 2 and 4 are the finished states in PintarServicio's switch. The mark item
                // is disabled for them, matching Boton1.
                if(oServicio.getIdEstado()==2 || oServicio.getIdEstado()==4){
                    menu.findItem(R.id.MCRecEnt).setEnabled(false);
                }
            }
        }
    }

    /**
     * Repaints every view from oServicio and ListComunicar, and also adjusts oServicio's state
     * from the pending list. It runs again after every change. The state changes below only move
     * the service into 2 or 4, and a mark is added only while the state is neither, so repeated
     * calls add no second mark.
     */
    private void PintarServicio() {
        Rotulo.setText(oServicio.getRotulo());
        Numero.setText(oServicio.getNumero());
        Poblacion.setText(oServicio.getPoblacion());
        Direccion.setText(oServicio.getDireccion());
        Telefono.setText(oServicio.getTelefono());

        // Only a pending service (state 1) shows in red and without strike-through. Every other
        // state, including 3 (incidence), is struck through and gray.
        if (oServicio.getIdEstado()==1) {
            Rotulo.setPaintFlags(Rotulo.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            Rotulo.setTextColor(Color.parseColor("#FF0000"));
        } else {
            Rotulo.setPaintFlags(Rotulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            Rotulo.setTextColor(Color.GRAY);
        }

        // &nbsp; keeps the three figures apart after Html.fromHtml, which would collapse ordinary
        // runs of spaces. "0.##" uses the device locale's decimal separator and drops trailing
        // zeros: 12.5 kg shows "12.5" or "12,5" by locale, and 3.0 shows "3".
        String mTotales = "";
        if (oServicio.getBultos() == 1) {
            mTotales += "1 Bulto&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        }else {
            mTotales += oServicio.getBultos() + "&nbsp;Bultos&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        }
        mTotales += new DecimalFormat("0.##").format(oServicio.getKilos()) + "&nbsp;kg&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        mTotales += new DecimalFormat("0.##").format(oServicio.getVolumen()) + "&nbsp;m<small><sup>3</sup></small>";

        Totales.setText(Html.fromHtml(mTotales));


        // A service already marked done (2) that now has an incidence in the pending list becomes
        // 4, done with incidence.
        if(oServicio.getIdEstado()==2 && HayIncidenciaPteGuardar()) {
            oServicio.setIdEstado(4);
        }

        // A delivery with a conforme (class 4) in the list that is not yet in state 2 or 4 gets
        // its mark here. A conforme photo ends in setImagePteComunicar, which calls this method,
        // so this is how taking the conforme completes a delivery that ClickButtonEntregado began.
        if(oServicio.getIdTipo()==2 && HayConformePteGuardar()){
            if(oServicio.getIdEstado()!=2 && oServicio.getIdEstado()!=4) {
                MarcarEntregaRecogida();
            }
        }


        Franja.setText("");

        // The schedule codes I, T and M map to text, and any other code leaves the field blank.
        // Example: code "M" with horario "9:00-13:00" gives "Por la mañana. 9:00-13:00". An
        // unknown code with that horario shows only "9:00-13:00".
        if(oServicio.getFranja().equals("I")) {
            Franja.setText("Indistinto");
        }

        if(oServicio.getFranja().equals("T")) {
            Franja.setText("Por la tarde");
        }

        if(oServicio.getFranja().equals("M")) {
            Franja.setText("Por la mañana");
        }

        if(!(Franja.getText().toString().equals("")) && !(oServicio.getHorario().equals(""))) {
            Franja.setText(Franja.getText().toString() + ". ");
        }

        if(!(oServicio.getHorario().equals(""))) {
            Franja.setText(Franja.getText().toString() + oServicio.getHorario());
        }

        // Turns each two-character sequence backslash plus n in the stored text into a real line
        // break.
        Notas.setText(oServicio.getNotas().replace("\\n","\n"));

        Medidas.setText(oServicio.getMedidas().replace("\\n","\n"));
        // The measurements block is hidden when the text is empty after the replacement.
        if(Medidas.getText().toString().equals("")){
            LinearLayoutMedidas.setVisibility(View.GONE);
        }else{
            LinearLayoutMedidas.setVisibility(View.VISIBLE);
        }

        // The ordering party is shown only for services that are not pickups and only when it is
        // not empty.
        if(oServicio.getIdTipo()!=1 && !oServicio.getOrdenante().equals("")){
            Ordenante.setText(oServicio.getOrdenante());
            LabelOrdenante.setVisibility(View.VISIBLE);
            Ordenante.setVisibility(View.VISIBLE);
        }else{
            LabelOrdenante.setVisibility(View.GONE);
            Ordenante.setVisibility(View.GONE);
        }

        if(oServicio.getOriNombre().equals("")){
            OriNombre.setVisibility(View.GONE);
            LabelOriNombre.setVisibility(View.GONE);
        }else{
            // The same origin name is labelled "Por orden" on pickups and "Remitente" on any other
            // type.
            if(oServicio.getIdTipo()==1){
                LabelOriNombre.setText("Por orden");
            }else{
                LabelOriNombre.setText("Remitente");
            }

            OriNombre.setText(oServicio.getOriNombre());
            OriNombre.setVisibility(View.VISIBLE);
            LabelOriNombre.setVisibility(View.VISIBLE);
        }

        // The collection box is hidden only when both amounts are exactly zero.
        if( (oServicio.getReembolso() == 0) && (oServicio.getDebidos() == 0) ){
            CobrarTotal.setText("");
            CobrarResumen.setText("");
            CobrarLayout.setVisibility(LinearLayout.GONE);
        }else{
            // Spanish symbols give dot grouping and comma decimals whatever the device locale.
            // Example: reembolso 1200.5 and debidos 35 print "TOTAL COBRAR: 1.235,50€" and
            // "Reembolso: 1.200,50€ Debidos: 35,00€".
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(new Locale("es", "ES"));
            DecimalFormat format = new DecimalFormat("###,##0.00", otherSymbols);
            CobrarTotal.setText("TOTAL COBRAR: " + format.format(oServicio.getReembolso() + oServicio.getDebidos()) + "€");
            CobrarResumen.setText("Reembolso: " + format.format(oServicio.getReembolso()) + "€" + " Debidos: " + format.format(oServicio.getDebidos()) + "€");
            CobrarLayout.setVisibility(LinearLayout.VISIBLE);
        }

        // The "_g" icon variants are used for every state except 1, matching the gray
        // struck-through title.
        if(oServicio.getIdTipo()==1){
            if(oServicio.getIdEstado()==1){
                FotoEstado.setImageResource(R.mipmap.ic_recogida);
            } else {
                FotoEstado.setImageResource(R.mipmap.ic_recogida_g);
            }
        }else{
            if(oServicio.getIdEstado()==1){
                FotoEstado.setImageResource(R.mipmap.ic_entrega);
            } else {
                FotoEstado.setImageResource(R.mipmap.ic_entrega_g);
            }
        }

        if(oServicio.getIdTipo()==1){
            Boton1.setText("Recogido");
        }else {
            Boton1.setText("Entregado");
        }

        // States 1 and 3 keep Boton1 enabled, so a service with an incidence can still be marked.
        // States 2 and 4 disable it. Any other state leaves Estado and Boton1 as they were.
        switch (oServicio.getIdEstado()){
            case 1:// 1-Sin Recoger.
                Estado.setText("Pendiente");
                Boton1.setEnabled(true);
                break;
            case 2:// 2-Recogido.
                if(oServicio.getIdTipo()==1){
                    Estado.setText("Recogido");
                }

                if(oServicio.getIdTipo()==2){
                    Estado.setText("Entregado");
                }

                Boton1.setEnabled(false);

                break;

            case 3:// 3-Incidencia.
                Estado.setText("Incidencia");
                Boton1.setEnabled(true);
                break;

            case 4:// 4-Recogido/Entregado con incidencia.

                if(oServicio.getIdTipo()==1){
                    Estado.setText("Recogido\nIncidencia");
                }

                if(oServicio.getIdTipo()==2){
                    Estado.setText("Entregado\nIncidencia");
                }
                Boton1.setEnabled(false);
                break;
        }


        // A mark (class 1) plus a conforme (class 4) count as one change. Example: a mark, a
        // conforme and one package photo make three entries, and the label reads "Guardar 2
        // cambios".
        boolean bEntrega = false;
        boolean bFrima = false;
        int iCount = 0;
        for(Comunicar c:ListComunicar){
            iCount++;
            if(c.getIdClase()==1){
                bEntrega = true;
            }
            if(c.getIdClase()==4){
                bFrima = true;
            }
        }

        if(bEntrega==true && bFrima==true){
            iCount--;
        }

        switch (iCount) {
            case 0:
                BotonOK.setText("Guardar cambios");
                break;
            case 1:
                BotonOK.setText("Guardar 1 cambio");
                break;
            default:
                BotonOK.setText("Guardar " + iCount + " cambios");
                break;
        }

        // The second address block is hidden only when all seven fields are empty. Otherwise each
        // line shows or hides on its own content.
        if(oServicio.getNombre2().equals("") && oServicio.getDireccion2().equals("") && oServicio.getCodPostal2().equals("") && oServicio.getNacion2().equals("") && oServicio.getPoblacion2().equals("") && oServicio.getProvincia2().equals("") && oServicio.getTelefono2().equals("")){
            DatosDireccion2.setVisibility(View.GONE);
        }else {

            if(!oServicio.getNombre2().equals("")) {
                Nombre2.setText(oServicio.getNombre2());
                Nombre2.setVisibility(View.VISIBLE);
            }else {
                Nombre2.setVisibility(View.GONE);
            }

            if(!oServicio.getDireccion2().equals("")) {
                Direccion2.setText(oServicio.getDireccion2());
                Direccion2.setVisibility(View.VISIBLE);
            }else {
                Direccion2.setVisibility(View.GONE);
            }

            if(!oServicio.getPoblacion2().equals("")) {
                Poblacion2.setText(oServicio.getPoblacion2());
                Poblacion2.setVisibility(View.VISIBLE);
            }else {
                Poblacion2.setVisibility(View.GONE);
            }

            if(!oServicio.getProvincia2().equals("")) {
                Provincia2.setText(oServicio.getProvincia2());
                Provincia2.setVisibility(View.VISIBLE);
            }else {
                Provincia2.setVisibility(View.GONE);
            }

            // The nation is appended in parentheses: provincia "X" with nacion "Y" shows "X(Y)".
            // When provincia is empty the view stays GONE from the branch above, so the nation
            // does not appear either.
            if(!oServicio.getNacion2().equals("")) {
                Provincia2.setText(oServicio.getProvincia2() + "(" + oServicio.getNacion2() + ")");
            }

            DatosDireccion2.setVisibility(View.VISIBLE);
        }


        // Save and discard show only while something is pending. The photo methods show them
        // before the camera opens, and a cancelled capture repaints through here, which hides them
        // again when the list is still empty.
        if(ListComunicar.size() > 0) {
            MostrarOcultarBotonesGuardar(View.VISIBLE);
        }else {
            MostrarOcultarBotonesGuardar(View.GONE);
        }

        // The fourth button (conforme or albarán photo) exists only for deliveries (tipo 2).
        if(oServicio.getIdTipo()!=2){
            Boton4.setVisibility(View.GONE);
        }else{
            Boton4.setVisibility(View.VISIBLE);
        }

        IcoGoogleMaps.setVisibility(View.VISIBLE);
        BotonGoogleMaps.setVisibility(View.VISIBLE);

        PintarMenu();
    }

    private void MostrarOcultarBotonesGuardar(int ShowMode) {
        LinearLayoutButtonOK.setVisibility(ShowMode);
        LinearLayoutButtonKO.setVisibility(ShowMode);
    }

    @Override
    public void onBackPressed() {
        // While changes are pending the back key does nothing, so the driver has to leave through
        // save or discard. With nothing pending it returns to the main screen and carries the
        // service along.
        if(ListComunicar.size() > 0) {

        }else {
            AbrirPantallaPrincipal(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tags.APPOPEN rises on every onStart here and falls on every onStop, so the two calls
        // must stay paired.
        Tags.APPOPEN++;
    }

    @Override
    public void onStop() {super.onStop();
        Tags.APPOPEN--;
    }

    /**
     * pConVuelta decides whether the service goes back to MainActivity as "Entidad". The progress
     * dialog from GuardarDatos is closed first so that its window does not outlive this activity
     * when finish() runs.
     */
    private void AbrirPantallaPrincipal(Boolean pConVuelta) {
        if(progress!=null) {
            if(progress.isShowing()) {
                progress.hide();
                progress.dismiss();
            }
        }
        Intent intent = new Intent(HojaDetalle.this, MainActivity.class);
        if(pConVuelta==true) {
            intent.putExtra("Entidad", oServicio);
        }
        intent.putExtra("RefrescarWorker",0);
        startActivity(intent);
        finish();
    }

    private void setButtonIncidencia() {
        Boton2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ClickButtonIncidencia();
            }
        });
    }
    private void ClickButtonIncidencia() {
        // The incidence list gets the service and the pending list, and this screen finishes. Its
        // own copy of the list is not kept.
        Intent intent = new Intent(getBaseContext(), IncidenciaLista1.class);
        intent.putExtra("Entidad", oServicio);
        intent.putExtra("ListComunicar",ListComunicar.toArray());
        startActivity(intent);
        finish();
    }

    private void setButtonIcoGeolocalizacion() {
        BotonGoogleMaps.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ClickButtonMapa();
            }
        });

    }

    private void ClickButtonMapa() {
        // The street and town form a free-text geo query with zero coordinates. setPackage
        // restricts the intent to the Google Maps app.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q="+ oServicio.getDireccion() + ", " + oServicio.getPoblacion());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    private void setButtonEntregado() {

        Boton1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ClickButtonEntregado();
            }
        });
    }

    private void ClickButtonEntregado() {
        // The scanner comes first only when the service's LecturaBultosEntrega flag is exactly 1
        // and the screen was not reached from the scanner. The scanner gets the service and the
        // list, and this screen finishes.
        if(!VieneDeEscanear && oServicio.getLecturaBultosEntrega() == 1){
            Intent intent = new Intent(getBaseContext(), EscanerEntregar.class);
            intent.putExtra("Entidad", oServicio);
            intent.putExtra("ListComunicar",ListComunicar.toArray());
            startActivity(intent);
            finish();
        }else{
            // A delivery with no conforme pending and the mode parameter at exactly 0 takes the
            // conforme first. In the photo path, its class 4 record then makes PintarServicio add
            // the mark. Every other delivery, and every pickup (outer else), is marked at once and
            // told to save.
            if(oServicio.getIdTipo()==2) {
//Si el parametro = 1 nunca capturaremos la foto conforme automaticamente al entregar/recoger
                Parametros oParametros = new Parametros();
                // The parameter is read again here and compared with exactly 0. A stored value
                // other than 0 or 1 therefore skips the automatic conforme even though
                // ModoEntregaAlbaranes reads 0.
                if (!HayConformePteGuardar() && oParametros.getInt(getApplicationContext(), Parametros.TipoI.ModoEntregaAlbaranes) == 0) {
                    ClickButtonConforme();

                } else {
                    MarcarEntregaRecogida();
                    PintarServicio();

                    String sMensaje = "Recogida preparada\nRecuerde guardar cambios";
                    if (oServicio.getIdTipo() != 1) {
                        sMensaje = "Entrega preparada\nRecuerde guardar cambios";
                    }

                    Toast toast3 = Toast.makeText(getApplicationContext(), sMensaje, Toast.LENGTH_LONG);
                    toast3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
                    toast3.show();
                }
            } else {
                MarcarEntregaRecogida();
                PintarServicio();

                String sMensaje = "Recogida preparada\nRecuerde guardar cambios";
                if (oServicio.getIdTipo() != 1) {
                    sMensaje = "Entrega preparada\nRecuerde guardar cambios";
                }

                Toast toast3 = Toast.makeText(getApplicationContext(), sMensaje, Toast.LENGTH_LONG);
                toast3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
                toast3.show();
            }
        }
    }

    private void ClickButtonConforme() {
        // Storage permission is asked only on API 23 to 32. Below 23 it is granted at install, and
        // from 33 on the request is skipped. Those devices go straight to HacerFotoConforme, which
        // then checks the camera permission as a second step.
        if (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestFotoConforme.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            HacerFotoConforme();
        }
    }

    private void MarcarEntregaRecogida(){

        // Gives 14 digits with no separators: day, month, four-digit year, then 24-hour hour,
        // minute and second, in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
        String mFecha = formatter.format(new Date());


        Comunicar oComunicar = new Comunicar();
        oComunicar.setIdClase(1);

        oComunicar.setIdTipo(oServicio.getIdTipo());
        oComunicar.setIdObjeto(oServicio.getId());
        oComunicar.setIdServidor(oServicio.getIdServidor());
        oComunicar.setValor(mFecha);

        // The mark is appended before the state changes. SetFormaCobro later finds it by its class
        // id 1.
        ListComunicar.add(oComunicar);

        // A pending incidence (class 2) makes the service "done with incidence" (4) instead of 2.
        if (HayIncidenciaPteGuardar() == false) {
            oServicio.setIdEstado(2);
        }else {
            oServicio.setIdEstado(4);
        }

        // When either amount is above zero, a non-cancelable dialog asks how payment was
        // collected: Efectivo sets mode 1 and Talón sets mode 2. It can only be closed with one of
        // the two buttons. The dialog is asynchronous, so callers repaint before the driver has
        // chosen.
        if ((oServicio.getReembolso() > 0) || (oServicio.getDebidos() > 0)){

            new AlertDialog.Builder(this)
                    .setTitle("Cobrar al entregar")
                    .setMessage("¿Cómo ha realizado el cobro?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton("Efectivo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            SetFormaCobro(1);
                            Toast toast3 = Toast.makeText(HojaDetalle.this, "COBRADO EFECTIVO", Toast.LENGTH_SHORT);
                            toast3.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,80);
                            toast3.show();

                        }
                    })
                    .setNegativeButton("Talón", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            SetFormaCobro(2);
                            Toast toast3 = Toast.makeText(HojaDetalle.this, "COBRADO TALÓN", Toast.LENGTH_SHORT);
                            toast3.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,80);
                            toast3.show();

                        }
                    })
                    .show();

        }

    }

    /**
     * Stamps the payment mode on the first class 1 entry only. With no mark in the list nothing
     * changes.
     */
    private void SetFormaCobro(int IdFormaCobro){

        for(int i=0;i<ListComunicar.size();i++) {
            if(ListComunicar.get(i).getIdClase() == 1){

                ListComunicar.get(i).setIdOperacion(IdFormaCobro);
                break;

            }

        }

    }

    /**
     * True as soon as one class 4 (conforme) entry is found; false for an empty list.
     */
    private Boolean HayConformePteGuardar() {
        Boolean bConformePteGuardar = false;
        for(Comunicar c:ListComunicar){
            if(c.getIdClase() == 4){
                bConformePteGuardar = true;
                break;
            }
        }

        return bConformePteGuardar;
    }

    /**
     * True as soon as one class 2 entry is found; false for an empty list.
     */
    private Boolean HayIncidenciaPteGuardar() {
        Boolean bIncidenciaPteGuardar = false;
        for(Comunicar c:ListComunicar){
            if(c.getIdClase() == 2){
                bIncidenciaPteGuardar = true;
                break;
            }
        }

        return bIncidenciaPteGuardar;
    }

    private void setButtonOK() {
        BotonOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // The broadcast carrying this service's IdServidor and IdTipo goes out before the
                // upload starts, whatever the upload's outcome.
                Intent intentBroadcast = new Intent();
                intentBroadcast.putExtra("IdServidor", oServicio.getIdServidor());
                intentBroadcast.putExtra("IdTipo", oServicio.getIdTipo());
                intentBroadcast.setAction(Tags.GPS_SETPOSSERVICE_TOSERVICE);
                sendBroadcast(intentBroadcast);

                GuardarDatos();

            }
        });
    }

    private void GuardarDatos() {

        // Not cancelable, so the driver cannot act while the list is sent. AbrirPantallaPrincipal
        // closes it.
        progress = new ProgressDialog(this);
        progress.setTitle("ENVIANDO A SERVIDOR");
        progress.setMessage("Espere ...");
        progress.setCancelable(false);
        progress.show();

        // Both branches of the callback end in GuardarDatos2. The error branch waits for
        // "Entendido" first, so the screen is left even when sending fails.
        new ComunicarBL().EnviarThreaded(ListComunicar, this, new ComunicarBL.AfterEnviarInterface() {
            @Override
            public void onDownloadFinished(String result) {
                if(result == "") {
                    GuardarDatos2();
                } else {
                    new AlertDialog.Builder(HojaDetalle.this)
                            .setTitle("Error en envío")
                            .setMessage("No se ha podido enviar la información al servidor. Recuerde reintentarlo más tarde.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    GuardarDatos2();
                                }
                            })
                            .show();
                }
            }
        });
    }

    private void GuardarDatos2() {

        // If a mark (class 1) is among the changes, the main screen is opened without the service;
        // otherwise the service goes back with it.
        boolean hayRecogidas = false;
        for(int i=0;i<ListComunicar.size();i++) {
            if(ListComunicar.get(i).getIdClase() == 1){
                hayRecogidas = true;
                break;
            }
        }

        AbrirPantallaPrincipal(!hayRecogidas);
    }

    private void setButtonKO() {
        BotonKO.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Discard returns to the main screen with the service and does not pass
                // ListComunicar on. Photo records were already written by setImagePteComunicar.
                AbrirPantallaPrincipal(true);
            }
        });
    }

    private void setButtonFotoConforme() {
        // When no activity handles ACTION_IMAGE_CAPTURE, the button gets no listener and is made
        // non-clickable.
        Boton4.setText("Foto conforme");
//Comprobamos si la aplicacion puede hacer foto
        if(isIntentAvaiable(HojaDetalle.this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Boton4.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    ClickButtonConforme();
                }
            });
        } else {
            Boton4.setClickable(false);
        }
    }

    private void setButtonFotoAlbCliente() {
        Boton4.setText("Foto alb. cliente");
//Comprobamos si la aplicacion puede hacer foto
        if(isIntentAvaiable(HojaDetalle.this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Boton4.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    ClickButtonAlbCliente();
                }
            });
        } else {
            Boton4.setClickable(false);
        }
    }

    private void ClickButtonAlbCliente() {
//Si el servicio es una recogida nunca se pide foto conforme
        if(oServicio.getIdTipo() != 2){
            return;
        }

        // The albarán photo needs the service to be in state 2 or 4 already, so the driver has to
        // mark it first.
        if (oServicio.getIdEstado() != 2 && oServicio.getIdEstado() != 4) {
            Toast toast3 = Toast.makeText(getApplicationContext(), "Primero entregue el servicio", Toast.LENGTH_LONG);
            toast3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
            toast3.show();
        } else {

            if (ContextCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                requestFotoAlbCliente.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                HacerFotoAlbCliente();
            }
        }
    }

    private void HacerFotoAlbCliente() {
        //permiso para la camara
        if (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestFotoAlbCliente.launch(Manifest.permission.CAMERA);
        } else {
            // Must be set before createImageFile, which picks the FotoAlbCli folder from it.
            mCurrentPhotoType = SOLICITUD_CAPTURAR_FOTOALBCLI;

            Toast toast3 = Toast.makeText(getApplicationContext(), "Haga una foto al albarán del cliente", Toast.LENGTH_LONG);
            toast3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
            toast3.show();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // Create the File where the photo should go
            File photoFile = createImageFile();
            // A null file means createImageFile already told the driver; the camera is not opened.
            if (photoFile == null) return;

            mCurrentPhotoPath = photoFile.getAbsolutePath();

            // Save/discard are shown before the camera opens. If the capture is cancelled,
            // PintarServicio hides them again when nothing is pending.
            MostrarOcultarBotonesGuardar(View.VISIBLE);

            // From Q on, the file is in app-specific storage and is shared through the
            // FileProvider authority as a content Uri. Earlier versions pass a direct file Uri.
            // onActivityResult does not read the request codes 1 and 0; mCurrentPhotoType tells it
            // which photo it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri photoURI = FileProvider.getUriForFile(this, "es.garvifen.garvifen.fileprovider", photoFile);
                Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }else{
                Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    private void setButtonFotoBultos() {
//Comprobamos si la aplicacion puede hacer foto
        if(isIntentAvaiable(HojaDetalle.this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Boton3.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    ClickButtonFotoBultos();
                }
            });
        } else {
            Boton3.setClickable(false);
        }
    }

    /**
     * Same two-step permission chain as the other photos. Both steps go through requestFotoBultos,
     * whose grant re-enters HacerFotoBulto.
     */
    private void ClickButtonFotoBultos() {

        if (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestFotoBultos.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            HacerFotoBulto();
        }
    }

    private void HacerFotoBulto() {
        //permiso para la camara
        if (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestFotoBultos.launch(Manifest.permission.CAMERA);
        } else {
            // Selects the FotoBultos folder in createImageFile and class 3 in the record that
            // follows.
            mCurrentPhotoType = SOLICITUD_CAPTURAR_FOTOBULTOS;

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // Create the File where the photo should go
            File photoFile = createImageFile();
            if (photoFile == null) return;

            mCurrentPhotoPath = photoFile.getAbsolutePath();

            MostrarOcultarBotonesGuardar(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri photoURI = FileProvider.getUriForFile(this, "es.garvifen.garvifen.fileprovider", photoFile);
                Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }else{
                Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    private void HacerFirma() {

        // The signature screen gets the service and the pending list, and this screen finishes.
        Intent intent = new Intent(getBaseContext(), FirmaDedo.class);
        intent.putExtra("Entidad", oServicio);
        intent.putExtra("ListComunicar",ListComunicar.toArray());
        startActivity(intent);
        finish();

    }

    private void HacerFotoConforme() {

        // A service with EntregaFirma equal to 1 takes a finger signature instead of a conforme
        // photo, and no camera permission is asked.
        if(oServicio.getEntregaFirma()==1){
            HacerFirma();
            return;
        }

        //permiso para la camara
        if (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestFotoConforme.launch(Manifest.permission.CAMERA);
        } else {
            Toast toast3 = Toast.makeText(getApplicationContext(), "Haga una foto al conforme de entrega", Toast.LENGTH_LONG);
            toast3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
            toast3.show();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // Set after the toast but before createImageFile, which needs it for the FotoConformes
            // folder. It later makes the record class 4, which PintarServicio treats as a pending
            // conforme.
            mCurrentPhotoType = SOLICITUD_CAPTURAR_FOTOCONFORME;

            // Create the File where the photo should go
            File photoFile = createImageFile();
            if (photoFile == null) return;

            mCurrentPhotoPath = photoFile.getAbsolutePath();

            MostrarOcultarBotonesGuardar(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri photoURI = FileProvider.getUriForFile(this, "es.garvifen.garvifen.fileprovider", photoFile);
                Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }else{
                Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    private void setButtonTelefono() {
        Telefono.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // CALL_PHONE is a runtime permission only from M on; older versions have it from
                // install and call directly. The number is the trimmed text shown in Telefono.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestTelefono.launch(Manifest.permission.CALL_PHONE);
                    }else{
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + Telefono.getText().toString().trim()));
                        startActivity(intent);
                    }

                } else{
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + Telefono.getText().toString().trim()));
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * On grant, performClick runs the listener again; it now finds the permission and places the
     * call. Denial shows a non-cancelable notice whose OK closes the whole task with
     * finishAffinity.
     */
    private final ActivityResultLauncher<String> requestTelefono =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Telefono.performClick();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("¡Atención!")
                        .setMessage("Debe dar permisos para poder hacer llamadas directamente.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishAffinity();
                            }
                        })
                        .show();
            }
       });

    /**
     * Serves both the storage and the camera request of the package photo. A grant re-enters
     * HacerFotoBulto, which may then ask for the next permission through this same launcher.
     * Denying either one closes the task after OK.
     */
    private final ActivityResultLauncher<String> requestFotoBultos =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                HacerFotoBulto();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("¡Atención!")
                        .setMessage("GarviFen no puede funcionar si no da permisos para las fotos.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishAffinity();
                            }
                        })
                        .show();
            }
    });

    /**
     * Used for both permission steps of the albarán photo; a grant re-enters HacerFotoAlbCliente,
     * and a denial closes the task after OK.
     */
    private final ActivityResultLauncher<String> requestFotoAlbCliente =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                HacerFotoAlbCliente();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("¡Atención!")
                        .setMessage("GarviFen no puede funcionar si no da permisos para las fotos.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishAffinity();
                            }
                        })
                        .show();
            }
    });

    /**
     * Used for both permission steps of the conforme. A grant re-enters HacerFotoConforme, which
     * checks EntregaFirma again before the camera.
     */
    private final ActivityResultLauncher<String> requestFotoConforme =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                HacerFotoConforme();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("¡Atención!")
                        .setMessage("GarviFen no puede funcionar si no da permisos para las fotos.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishAffinity();
                            }
                        })
                        .show();
            }
    });

    //------------ MANEJO DE LA IMAGEN ------------
    //metodo para crear la imagen
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = null;

        // From Q on, photos go into subfolders of the app-specific external Pictures directory.
        // Earlier versions use folders at the root of shared external storage, which is why the
        // write permission is asked on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(mCurrentPhotoType ==SOLICITUD_CAPTURAR_FOTOBULTOS){
                storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotoBultos");
            }
            if(mCurrentPhotoType ==SOLICITUD_CAPTURAR_FOTOCONFORME){
                storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotoConformes");
            }

            if(mCurrentPhotoType ==SOLICITUD_CAPTURAR_FOTOALBCLI){
                storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotoAlbCli");
            }
        }else{
            if(mCurrentPhotoType ==SOLICITUD_CAPTURAR_FOTOBULTOS){
                storageDir = new File(Environment.getExternalStorageDirectory() + "/FotoBultos");
            }

            if(mCurrentPhotoType ==SOLICITUD_CAPTURAR_FOTOCONFORME){
                storageDir = new File(Environment.getExternalStorageDirectory() + "/FotoConformes");
            }

            if(mCurrentPhotoType ==SOLICITUD_CAPTURAR_FOTOALBCLI){
                storageDir = new File(Environment.getExternalStorageDirectory() + "/FotoAlbCli");
            }
        }

        // storageDir is assigned only for the three capture codes, so mCurrentPhotoType must hold
        // one of them when this runs. The result of mkdirs is not checked; if the folder is
        // missing, createTempFile throws and null is returned below.
        storageDir.mkdirs();

        File image = null;
        try {
            // createTempFile puts random digits between the timestamp prefix and ".JPG", so two
            // photos in the same second get different names. On IOException this tells the driver
            // and returns null, and no photo is taken.
            image = File.createTempFile(timeStamp, ".JPG", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "No se puede guardar la foto", Toast.LENGTH_LONG).show();
        }

        return image;
    }

    //comprueba si hay alguna aplicacion que atienda la accion indicada
    private boolean isIntentAvaiable(Context context, String action) {
        // MATCH_DEFAULT_ONLY counts only activities that accept an implicit intent in the default
        // category, which are the ones startActivity could reach.
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the file at mCurrentPhotoPath is shrunk in place, its orientation is
        // recorded with the record, and the path is cleared. Any other result registers nothing
        // and only repaints.
        if (resultCode == RESULT_OK) {
            BitmapFactory.decodeFile(mCurrentPhotoPath);
            int mOrientacion = ReduceImage(0);
            setImagePteComunicar(mOrientacion);
            // Cleared once the record holds the path, so a later result cannot register the same
            // file twice.
            mCurrentPhotoPath = null;
        } else {
            PintarServicio();
        }
    }

    // registra la foto capturada como pendiente de comunicar
    private void setImagePteComunicar(int pOrientacion) {

        // Campo gets the day as eight digits (ddMMyyyy), Valor the photo's full path, and IdObjeto
        // the orientation from ReduceImage: 1 for portrait, 0 for anything else.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
        String mFecha = formatter.format(new Date());

        Comunicar oComunicar = new Comunicar();
        oComunicar.setIdClase(mCurrentPhotoType);
        oComunicar.setIdTipo(oServicio.getIdTipo());
        oComunicar.setIdObjeto(pOrientacion);
        oComunicar.setIdServidor(oServicio.getIdServidor());
        oComunicar.setIdEstado(0);
        oComunicar.setCampo(mFecha);
        oComunicar.setValor(mCurrentPhotoPath);

        // Unlike the mark, a photo record is written to the database at once. The object returned
        // by addComunicar is what joins the pending list.
        ComunicarDAO oCMDAO = new ComunicarDAO(this);
        oCMDAO.open();
        oComunicar = oCMDAO.addComunicar(oComunicar);
        oCMDAO.close();

        ListComunicar.add(oComunicar);

        String sMensaje = "";
        // The confirmation text follows the photo type. A type outside the three codes would show
        // an empty toast.
        if(mCurrentPhotoType == SOLICITUD_CAPTURAR_FOTOALBCLI) {
            sMensaje = "Foto albarán cliente añadida\nRecuerde guardar cambios";
        } else if(mCurrentPhotoType == SOLICITUD_CAPTURAR_FOTOCONFORME) {
            sMensaje = "Foto conforme añadida\nRecuerde guardar cambios";
        } else if(mCurrentPhotoType == SOLICITUD_CAPTURAR_FOTOBULTOS) {
            sMensaje = "Foto bulto añadida\nRecuerde guardar cambios";
        }

        Toast toast3 = Toast.makeText(getApplicationContext(), sMensaje, Toast.LENGTH_LONG);
        toast3.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,50);
        toast3.show();

        // For a conforme photo, this repaint is where PintarServicio adds the delivery mark.
        PintarServicio();
    }

    private void setThumbnail(){

    }


    private void setGallery(){
        Intent galIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File fileNormal = new File(mCurrentPhotoPath);
        Uri contentUris = Uri.fromFile(fileNormal);
        galIntent.setData(contentUris);
        sendBroadcast(galIntent);
    }

    /**
     * Rewrites the photo at mCurrentPhotoPath as a JPEG at quality 80, no wider than 1280 px,
     * copies the camera's EXIF tags onto it, and returns 1 when the image is taller than wide, 0
     * otherwise.
     */
    private int ReduceImage(int vReintentos) {

        // BitmapFactory reports an undecodable file with a negative outWidth. The method retries
        // at once up to 10 times, then returns 0 and leaves the file as the camera wrote it.
        if(vReintentos>=10){
            return 0;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions into options; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);

        int height=options.outHeight;
        int width=options.outWidth;
        if(width<0){
            return ReduceImage(vReintentos+1);
        }
        int orientacion = 0;

        // Orientation comes from the raw pixel dimensions, not from the EXIF orientation tag.
        if (height > width) {
            orientacion = 1;
        }

        final int maxSize = 1280>width?width:1280;
        int inSampleSize=1;

        // Halves the width while half of it still exceeds maxSize. Example: 4000x3000 gives 2000 >
        // 1280, so inSampleSize becomes 2 and width 2000; 1000 is not above 1280, so the loop
        // stops. scale is 1280/2000 = 0.64, so about 2000x1500 is decoded and scaled to 1280x960.
        // An 800-wide photo has maxSize 800, no halving, and scale 1.0.
        while((width/2)>maxSize){
            inSampleSize*=2;
            height/=2;
            width/=2;
        }

        float scale = ((float) maxSize) / width;

        options.inJustDecodeBounds = false;
        options.inDither = false;
        // The power-of-two inSampleSize makes a cheap coarse cut while decoding; the matrix then
        // scales to the exact width. inScaled false prevents any density-based rescaling.
        options.inSampleSize=inSampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        final Bitmap sourceBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The filter flag true smooths the image while the matrix scale is applied.
        final Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

        ExifInterface oldexif;
        ExifInterface newexif;
        try {
            // The old EXIF has to be read before FileOutputStream truncates the same file; after
            // that the camera's tags would be gone. A failure anywhere in this block returns the
            // orientation without copying tags.
            oldexif = new ExifInterface(mCurrentPhotoPath);
            FileOutputStream out = new FileOutputStream(mCurrentPhotoPath);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            // compress writes no camera metadata, so the tags are copied from oldexif onto this
            // reader of the rewritten file.
            newexif = new ExifInterface(mCurrentPhotoPath);
        }catch (Exception e1){
            return orientacion;
        }

        // Each tag is copied only when the original has it. Any failure here is ignored, and the
        // reduced image stays in place without the remaining tags.
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                if(oldexif.getAttribute(ExifInterface.TAG_F_NUMBER)!=null)newexif.setAttribute(ExifInterface.TAG_F_NUMBER, oldexif.getAttribute(ExifInterface.TAG_F_NUMBER));
                if(oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)!=null)newexif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                if(oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)!=null)newexif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if(oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                if(oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                if(oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)!=null)newexif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                if(oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                if(oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                if(oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }

            if(oldexif.getAttribute(ExifInterface.TAG_DATETIME)!=null)newexif.setAttribute(ExifInterface.TAG_DATETIME, oldexif.getAttribute(ExifInterface.TAG_DATETIME));
            if(oldexif.getAttribute(ExifInterface.TAG_FLASH)!=null)newexif.setAttribute(ExifInterface.TAG_FLASH, oldexif.getAttribute(ExifInterface.TAG_FLASH));
            if(oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            if(oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            if(oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            if(oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)!=null)newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            if(oldexif.getAttribute(ExifInterface.TAG_MAKE)!=null)newexif.setAttribute(ExifInterface.TAG_MAKE, oldexif.getAttribute(ExifInterface.TAG_MAKE));
            if(oldexif.getAttribute(ExifInterface.TAG_MODEL)!=null)newexif.setAttribute(ExifInterface.TAG_MODEL, oldexif.getAttribute(ExifInterface.TAG_MODEL));
            // The pixels are not rotated, so the camera's orientation tag is carried over for
            // viewers that honour it.
            if(oldexif.getAttribute(ExifInterface.TAG_ORIENTATION)!=null)newexif.setAttribute(ExifInterface.TAG_ORIENTATION, oldexif.getAttribute(ExifInterface.TAG_ORIENTATION));
            if(oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)!=null)newexif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

            // Writes the copied tags into the JPEG at mCurrentPhotoPath.
            newexif.saveAttributes();

        }catch (Exception ee){
        }

        return orientacion;
    }

    //------------ /MANEJO DE LA IMAGEN ------------
}
