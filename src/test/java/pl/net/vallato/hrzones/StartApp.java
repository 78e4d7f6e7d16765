/*
 * Runs the launcher the way a device would and reports what it shows, asserting nothing, so it
 * only fails on an exception. Unlike TestHost.device(), it only declares Bluetooth LE: it grants
 * no permissions and does not switch the adapter on.
 */
package pl.net.vallato.hrzones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would: a device with Bluetooth LE, the application, then the
 * launcher activity. Prints the title and the menu and saves the screen to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature has to be declared before the activity is built, so that the activity sees
        // it from onCreate.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // The launcher class comes from the manifest rather than being named here; asSubclass
        // throws ClassCastException if it is not an Activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast is needed for getSupportActionBar and fails if the launcher does not extend
        // AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Draining the main looper runs work posted during setup, so the title and layout have
        // settled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = new RoboMenu(activity);
        // A fresh RoboMenu is filled by the activity itself, so hidden items are listed too and
        // marked as such.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }

        View screen = activity.getWindow().getDecorView();
        // The size is taken from the laid-out decor view; createBitmap throws if either side is 0.
        // NATIVE graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File picture = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + picture.getAbsolutePath());
    }
}
