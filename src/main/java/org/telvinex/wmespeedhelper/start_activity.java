/*
 * Entry screen that either asks for permissions or, once fine location is granted, opens the start
 * mode chosen in the startMode preference and closes itself. Mode 1 opens MainActivity, mode 2
 * opens the speedScroll screen, and any other value starts ChatHeadService. When location is
 * missing, routing waits for onRequestPermissionsResult, and a denied location or overlay
 * permission closes the screen with a toast instead.
 */
package org.telvinex.wmespeedhelper;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class start_activity extends AppCompatActivity {
    public static int OVERLAY_PERMISSION_REQ_CODE = 1;
    public boolean permissionOK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Boolean eulaAccepted = myPref.getBoolean("eulaKey", false);
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is the only permission tested; when it is granted, the others are not
        // asked for again and routing happens at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            String permArray[] = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE};

            // From Android M the overlay permission is granted on a system settings screen rather
            // than through a request, so that screen is opened for a result when the permission is
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permArray, 200);
                if (!Settings.canDrawOverlays(this)) {
                    Intent intentSet = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intentSet, OVERLAY_PERMISSION_REQ_CODE);
                }
            } else {
                // Before M, the two groups go through ActivityCompat.requestPermissions under
                // codes 200 and 201, and each answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permArray, 200);
                String overlayPermArray[] = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
                ActivityCompat.requestPermissions(this, overlayPermArray, 201);
            }
        } else {
            // Open the start mode chosen in the settings
            String defMode = myPref.getString("startMode", "1");
            if (defMode.equals("1")) {
                startActivity(new Intent(this, MainActivity.class));
            } else if (defMode.equals("2")) {
                startActivity(new Intent(this, speedScroll.class));
            } else {
                startService(new Intent(this, ChatHeadService.class));
            }
            // Finished after routing, so that back from the opened screen does not return here.
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the overlay settings screen; if the permission is still missing when it
        // returns, the screen closes with a toast.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, getText(R.string.noOverlay), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                // A cancelled request answers with empty arrays; startup then goes on unchecked.
                if (grantResults.length == 0)
                    break;
                // Indices follow permArray: index 0 (fine location) is required, index 1 (storage)
                // only warns, and indices 2 to 4 (internet, network state, audio) warn that voice
                // input will not work.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getText(R.string.shutDown), Toast.LENGTH_LONG).show();
                    super.finish();
                    return;
                }
                if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getText(R.string.cantWrite), Toast.LENGTH_LONG).show();
                }
                if (grantResults[2] != PackageManager.PERMISSION_GRANTED ||
                        grantResults[3] != PackageManager.PERMISSION_GRANTED ||
                        grantResults[4] != PackageManager.PERMISSION_GRANTED
                        ) {
                    Toast.makeText(this, getText(R.string.noVoiceRec), Toast.LENGTH_LONG).show();

                }
                break;
            }
            case 201:
            {
                if (grantResults.length == 0)
                    break;
                // Here the array holds only the overlay permission, so index 0 is its answer, and
                // a refusal closes the screen before any routing.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getText(R.string.noOverlay), Toast.LENGTH_LONG).show();
                    super.finish();
                    return;
                }
                break;
            }
        }
        // Routing runs after either request code is answered, unless the answer closed the app, and
        // uses the same startMode rules as onCreate.
        permissionOK = true;
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String defMode = myPref.getString("startMode", "1");
        if (defMode.equals("1"))
        {
            startActivity(new Intent(this, MainActivity.class));
        } else if (defMode.equals("2"))
        {
            startActivity(new Intent(this, speedScroll.class));
        } else {
            startService(new Intent(this, ChatHeadService.class));
        }
        this.finish();
    }
}
