/*
 * Start of the key setup flow: the button launches Bienvenida2 and then closes this screen.
 * onStart and onStop raise and lower the shared static counter Tags.APPOPEN. MainActivity does the
 * same, so the counter is above zero while one of these screens is visible.
 */
package es.garvifen.garvifen;

import Adapters.Tags;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Welcome screen shown by GarviFen while no key is stored. Its only button opens Bienvenida2.
 */
public class Bienvenida extends AppCompatActivity {
    public Button Boton1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenida);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_toolbar);

        Boton1 = findViewById(R.id.Boton1);
        Boton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), Bienvenida2.class));
                // finish() runs after the launch, so Back from the key screen does not come back
                // here.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so each start and stop cycle leaves the counter
        // where it was.
        Tags.APPOPEN++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tags.APPOPEN--;
    }
}
