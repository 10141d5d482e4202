/*
 * Exercises the photo and signature flows of HojaDetalle and FirmaDedo, with a camera app
 * registered and native graphics, so images are really encoded and decoded. The tests act as the
 * camera: they write a JPEG to the file the capture intent names and return RESULT_OK. They then
 * read the Comunicar table to check the row stored for that file. Together they cover image
 * reduction, the order between delivery and photos, a pending photo surviving recreation, the
 * failure when no file can be made, upload on save, and the signature image with its DNI data.
 */
package es.garvifen.garvifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import BaseDatos.Comunicar;
import BaseDatos.Servicio;
import BaseDatos.iTransNetBD;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosFirmaTest extends Entorno {
    @Before
    public void camara() throws Exception {
        // FileProvider caches its roots in a static map, which would keep the previous test's folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // setAccessible is needed because sCache is a private field. Clearing the map makes the
        // provider resolve its roots again for this test.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The device's camera app, which HojaDetalle looks for before wiring its photo buttons.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.camara";
        ri.activityInfo.name = "com.camara.Camara";
        // Registering a handler for ACTION_IMAGE_CAPTURE gives the package manager a camera app to
        // return when HojaDetalle asks for one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every test starts from these settings, and the tests that need another mode save new
        // settings on top of them.
        guardarAjustes("CH001", 0, 0, 0);
    }

    /** Plays the camera app: writes a JPEG where the intent asks and returns RESULT_OK. */
    private File fotografiar(Activity a, int ancho, int alto) throws Exception {
        // Answers the capture intent the activity just started for a result. The result data is
        // null because the image is already written to the EXTRA_OUTPUT file.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = foto(i, ancho, alto);
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        // idle() lets the activity finish handling the result, including resizing and recording,
        // before the caller inspects the file.
        idle();
        return f;
    }

    /** The JPEG the camera app writes where the intent asks. */
    private File foto(Intent i, int ancho, int alto) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        Uri destino = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path begins with "/fotos/". Stripping that prefix gives the file name
        // inside the app's external Pictures folder, and the image is written there.
        File f = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), destino.getPath().substring("/fotos/".length()));
        Bitmap foto = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        // A solid colour is enough because these tests check sizes, byte counts and records, not
        // pixels.
        foto.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The photo record stored for the file: {IdClase, IdObjeto (orientation)}. */
    private long[] registro(File f) {
        // Opens the app's database directly and finds the row whose Valor is the file's absolute
        // path, failing if there is none. Index 2 of the result is IdEstado, which the upload test
        // expects to be 2 after sending.
        iTransNetBD bd = new iTransNetBD(app);
        Cursor c = bd.getReadableDatabase().rawQuery("SELECT IdClase, IdObjeto, IdEstado FROM Comunicar WHERE Valor=?", new String[] {f.getAbsolutePath()});
        assertTrue(c.moveToFirst());
        long[] r = {c.getLong(0), c.getLong(1), c.getLong(2)};
        c.close();
        bd.close();
        return r;
    }

    @Test
    public void fotosDeBultosConformeYAlbaranSeReducenYRegistran() throws Exception {
        HojaDetalle h = hoja(servicio(503, 2));
        h.findViewById(R.id.Boton3).performClick();
        File bultos = fotografiar(h, 2000, 1500);
        // The bultos photo is stored as IdClase 3, IdObjeto 0, IdEstado 0 while it is still
        // unsent.
        assertArrayEquals(new long[] {3, 0, 0}, registro(bultos));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode fills only outWidth and outHeight, so the
        // reduced size is read without loading the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bultos.getPath(), o);
        assertEquals(1280, o.outWidth);
        // The 2000×1500 photo comes back as 1280×960: both sides are scaled by 0.64, which keeps
        // the 4:3 ratio and puts the long side at 1280.
        assertEquals(960, o.outHeight);

        h.findViewById(R.id.Boton4).performClick();
        // The customer-note photo is refused while the service is still pending.
        assertEquals("Primero entregue el servicio", ShadowToast.getTextOfLatestToast());

        h.findViewById(R.id.Boton1).performClick();
        File conforme = fotografiar(h, 1500, 2000);
        // Under these settings Boton1 opens the camera first. The portrait 1500×2000 photo is
        // stored with IdClase 4 and IdObjeto 1, and after it the state shows as delivered.
        assertArrayEquals(new long[] {4, 1, 0}, registro(conforme));
        // o still has inJustDecodeBounds set, so this call again reads only the bounds.
        BitmapFactory.decodeFile(conforme.getPath(), o);
        assertEquals(1280, o.outWidth);
        assertEquals("Entregado", texto(h, R.id.Estado));

        h.findViewById(R.id.Boton4).performClick();
        File albaran = fotografiar(h, 800, 600);
        assertArrayEquals(new long[] {11, 0, 0}, registro(albaran));
        // After the three photos the OK button counts 3 changes, and the customer-note photo is
        // stored as IdClase 11.
        assertEquals("Guardar 3 cambios", texto(h, R.id.BotonOK));
    }

    @Test
    public void laFotoYLaEntregaSeguenSiLaHojaSeRecreaConLaCamaraAbierta() throws Exception {
        guardarAjustes("CH001", 1, 0, 0);
        Intent i = new Intent(app, HojaDetalle.class).putExtra("Entidad", servicio(502, 2));
        // try-with-resources closes the controller, which tears the activity down when the test
        // ends.
        try (ActivityController<HojaDetalle> c = Robolectric.buildActivity(HojaDetalle.class, i).setup()) {
            c.get().findViewById(R.id.Boton1).performClick();
            c.get().findViewById(R.id.Boton3).performClick();
            // The capture intent is answered only after recreate(), so both the photo's target
            // path and the delivered state must survive the rebuild.
            File bultos = foto(shadowOf(c.get()).getNextStartedActivityForResult().intent, 640, 480);
            c.recreate();
            // The result goes straight to the new instance, as it would after the system rebuilds
            // an activity.
            c.get().onActivityResult(1, Activity.RESULT_OK, null);
            idle();
            assertArrayEquals(new long[] {3, 0, 0}, registro(bultos));
            assertEquals("Entregado", texto(c.get(), R.id.Estado));
            assertEquals("Guardar 2 cambios", texto(c.get(), R.id.BotonOK));
        }
    }

    @Test
    public void sinFicheroParaLaFotoAvisaYNoAbreLaCamara() throws Exception {
        // A plain file named FotoBultos is created in the Pictures folder before the sheet opens.
        // With it there, Boton3 shows the toast and starts no camera.
        new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FotoBultos").createNewFile();
        HojaDetalle h = hoja(servicio(503, 2));
        h.findViewById(R.id.Boton3).performClick();
        assertEquals("No se puede guardar la foto", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h).getNextStartedActivityForResult());
    }

    @Test
    public void fotoSeEnviaAlGuardar() throws Exception {
        guardarAjustes("CH001", 1, 0, 0);
        HojaDetalle h = hoja(servicio(502, 2));
        // Under these settings Boton4 takes the photo that is later sent with IdClase 4 for
        // service 502.
        h.findViewById(R.id.Boton4).performClick();
        File conforme = fotografiar(h, 640, 480);
        long bytes = conforme.length();
        h.findViewById(R.id.BotonOK).performClick();
        esperar(() -> h.isFinishing());
        assertEquals("SubirFoto", servidor.recibidos.get(0).get("_metodo"));
        assertEquals("4", servidor.recibidos.get(0).get("IdClase"));
        assertEquals("502", servidor.recibidos.get(0).get("IdObjeto"));
        // The servidor keeps the uploaded file under _fichero, and the equal length shows the
        // whole JPEG was sent. After the upload the local file is deleted and its row's IdEstado
        // becomes 2.
        assertEquals(bytes, new File(servidor.recibidos.get(0).get("_fichero")).length());
        assertFalse(conforme.exists());
        assertEquals(2, registro(conforme)[2]);
    }

    private FirmaDedo firma(Servicio s) throws Exception {
        HojaDetalle h = hoja(s);
        // The signature screen opens from the MCFirma options item, not from a button.
        h.onOptionsItemSelected(menu(h).findItem(R.id.MCFirma));
        return (FirmaDedo) siguiente(h);
    }

    @Test
    public void firmaConDniSeGuardaComoImagenYRegistro() throws Exception {
        FirmaDedo f = firma(servicio(503, 2));
        View pad = ((LinearLayout) f.findViewById(R.id.llCanvas)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The stroke runs from near the top-left corner through the pad's centre to near the
        // bottom-right, so the saved image's centre pixel must lie on it.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pad.getWidth() - 10, pad.getHeight() - 10, 0));

        f.findViewById(R.id.btnSave).performClick();
        // Saving without a DNI is refused with a toast and returns nothing.
        assertEquals("DNI requerido", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.DNI)).setText("abc1");
        f.findViewById(R.id.btnSave).performClick();

        Intent vuelta = shadowOf(f).getNextStartedActivity();
        Comunicar c = (Comunicar) ((Object[]) vuelta.getSerializableExtra("ListComunicar"))[0];
        assertEquals(4, c.getIdClase());
        // The DNI is stored upper-cased after a "DNI|" tag in Valor2, while Valor holds the image
        // file's path.
        assertEquals("DNI|ABC1", c.getValor2());
        Bitmap img = BitmapFactory.decodeFile(c.getValor());
        assertEquals(480, img.getWidth());
        assertEquals(320, img.getHeight());
        // The saved image is 480×320, and a point near its top-right corner, away from the stroke,
        // stays white.
        assertEquals(Color.WHITE, img.getPixel(470, 10));
        int trazo = img.getPixel(240, 160);
        assertTrue("centre of the stroke is dark", Color.red(trazo) < 100 && Color.green(trazo) < 100 && Color.blue(trazo) < 100);

        HojaDetalle vuelto = abrir(HojaDetalle.class, vuelta);
        assertEquals("Entregado", texto(vuelto, R.id.Estado));
        vuelto.findViewById(R.id.BotonOK).performClick();
        esperar(() -> vuelto.isFinishing());
        assertEquals("SubirFoto", servidor.recibidos.get(0).get("_metodo"));
        // On save the signature is sent as SubirFoto, with Valor2 as DatosExtra, before the
        // delivery's SetRealizado.
        assertEquals("DNI|ABC1", servidor.recibidos.get(0).get("DatosExtra"));
        assertEquals("SetRealizado", servidor.recibidos.get(1).get("_metodo"));
    }

    @Test
    public void cancelarFirmaVuelveSinCambios() throws Exception {
        FirmaDedo f = firma(servicio(503, 2));
        f.findViewById(R.id.btnCancel).performClick();
        Intent vuelta = shadowOf(f).getNextStartedActivity();
        assertEquals(HojaDetalle.class.getName(), vuelta.getComponent().getClassName());
        // Cancelling returns to HojaDetalle with an empty change list and without the
        // VieneDeEscanear extra.
        assertEquals(0, ((Object[]) vuelta.getSerializableExtra("ListComunicar")).length);
        assertNull(vuelta.getExtras().get("VieneDeEscanear"));
    }
}
