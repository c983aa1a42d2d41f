/*
 * Starts the app from its launcher entry and records where it lands, and provides helpers the
 * other phone tests share. onWifi fakes the Wi-Fi connection before any activity is built.
 * waitMain advances the main looper in step with real time so that background threads can post
 * results, and texts walks a view tree for visible text. The launcher test lets the splash timer
 * run, builds MainActivity from the intent the splash started, and saves a screenshot with any
 * showing dialog drawn on top.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): LaunchActivity is started from the launcher intent on a phone on
 * Wi-Fi ("TestNet", address 127.0.0.1), its splash passes, and the activity reached is printed
 * with its visible texts and drawn to target/app-start.png. A box stand-in running on this
 * machine shows up in the device picker that the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launcherIntentLeavesSplashForMainScreen() throws Exception {
        onWifi();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The launch activity is found the way a launcher finds it, so a change to the manifest's
        // launcher entry is followed.
        ActivityInfo info = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        Activity splash = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();

        // Advances only the looper's clock, which is enough for the splash's delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        Activity main = controller.get();
        // Lets real time pass too, so threads started by MainActivity, such as the one behind the
        // device picker, can post to the main looper.
        waitMain(1500);
        List<String> texts = new ArrayList<>();
        texts(main.getWindow().getDecorView(), texts);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Activity: " + main.getClass().getName());
        System.out.println("Texts: " + texts);
        File png = new File("target/app-start.png");
        screenshot(main, dialog, png);
        System.out.println("Screen: " + png.getAbsolutePath());
        // Leaves the scans stopped for the tests that follow in this JVM.
        if (dialog != null) {
            dialog.dismiss();
        }
        controller.pause();
    }

    /** The host as a phone on Wi-Fi "TestNet" with address 127.0.0.1; discovery probes go to it too. */
    static void onWifi() throws Exception {
        // Read by app code as a system property, so it has to be set before the activity that
        // scans is built.
        System.setProperty("jkf.scan.address", "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as Wi-Fi with internet access.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("TestNet");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** Runs the main looper for the given time, letting background threads post to it. */
    static void waitMain(long millis) {
        // Each round moves the looper clock 50 ms and sleeps 50 ms of real time, so 1500 runs 30
        // rounds and 120 runs 3 (150 ms); zero or less runs none. An interrupt ends the wait
        // early.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Depth-first in child order; a view that is not shown is skipped with its whole subtree, and
     * empty texts are left out.
     */
    static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity, Dialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the activity: under a 1080-wide root, an 800-wide dialog is
            // shifted 140 pixels right.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Creates target if it is missing so the write below can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
