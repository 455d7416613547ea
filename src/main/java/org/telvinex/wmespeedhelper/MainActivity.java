/*
 * Home screen whose two buttons launch the other modes: one starts the speedScroll activity, the
 * other starts ChatHeadService and closes this screen.
 */
package org.telvinex.wmespeedhelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home screen: opens either collecting mode, the sign list or the floating head.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.openList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, speedScroll.class));
            }
        });
        findViewById(R.id.openHead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(MainActivity.this, ChatHeadService.class));
                // Closing here leaves the floating head as the only interface, while opening the
                // list keeps the home screen beneath it; MainActivityTest checks both outcomes.
                finish();
            }
        });
    }
}
