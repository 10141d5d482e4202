package es.garvifen.garvifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): the host's part only. Launches GarviFen
 * against the web service stand-in, follows the screens it opens, prints the one showing and
 * saves it as target/arranque.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueApp extends Entorno {
    @Test
    public void arrancar() throws Exception {
        System.out.println("Servicio web (stand-in): " + servidor.url(""));
        Intent siguiente = new Intent(app, GarviFen.class);
        Activity actual = null;
        while (siguiente != null && siguiente.getComponent() != null) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente).create();
            // As Android does, an activity that finishes in onCreate is not started.
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            actual = c.get();
            siguiente = shadowOf(actual).getNextStartedActivity();
        }
        idle();
        System.out.println("Pantalla: " + actual.getClass().getSimpleName());
        View decor = actual.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/arranque.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: target/arranque.png");
    }
}
