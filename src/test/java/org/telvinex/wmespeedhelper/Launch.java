/*
 * Runs the launch flow step by step. The start screen is built with overlays refused, then given
 * the grants and the overlay answer the system would send, and whatever it opens next is built and
 * drawn to a PNG. Order matters: the requests are read before the answers are fed back, and the
 * opened screen is looked for only after the permission result.
 */
package org.telvinex.wmespeedhelper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app the way Android would, under Robolectric: mvn test -Dtest=Launch -Dmode=1|2|3.
 * It sets startMode, opens start_activity, grants what it asks for and allows overlays, builds
 * whatever it opens, and writes a picture of that screen (or of the floating head) into target/.
 * Surefire's default includes leave it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("startMode", System.getProperty("mode", "1")).commit();
        // Overlays start out refused; the steps below then grant them and answer the request that
        // start_activity made.
        ShadowSettings.setCanDrawOverlays(false);
        start_activity start = Robolectric.buildActivity(start_activity.class).setup().get();

        // The system's part: the user allows overlays and grants every permission asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        ShadowSettings.setCanDrawOverlays(true);
        // The first started activity is taken to be the overlay request, and RESULT_OK is fed back
        // to start through receiveResult.
        Intent overlay = shadowOf(start).getNextStartedActivity();
        shadowOf(start).receiveResult(overlay, Activity.RESULT_OK, null);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // One PERMISSION_GRANTED for each requested permission, so the array lengths match as
        // onRequestPermissionsResult expects.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        View screen;
        String name;
        Intent opened = shadowOf(start).getNextStartedActivity();
        // Implicit intents have no component and cannot be built by class, so they are skipped
        // until an explicit intent is found or none is left.
        while (opened != null && opened.getComponent() == null)
            opened = shadowOf(start).getNextStartedActivity();
        if (opened != null) {
            Class<? extends Activity> activity = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(activity, opened).setup().get().getWindow().getDecorView();
            name = activity.getSimpleName();
        } else {
            // When no activity was opened, the start screen is taken to have started a service
            // instead, the floating head.
            opened = shadowOf(start).getNextStartedService();
            Class<? extends Service> service = Class.forName(opened.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            Robolectric.buildService(service, opened).create().startCommand(0, 1);
            WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
            screen = windows.get(windows.size() - 1);  // the head, added after start_activity's window
            name = service.getSimpleName();
        }
        // Runs posted work so the screen reaches its final state before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        // The bitmap takes the view's laid-out width and height, which the w360dp-h640dp qualifier
        // bounds; NATIVE graphics mode makes draw produce real pixels, and the white fill shows
        // through any transparent areas.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Opened " + name + "; picture: " + file.getAbsolutePath());
    }
}
