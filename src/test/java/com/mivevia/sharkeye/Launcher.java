/*
 * Starts the app the way its host does, for a run to watch rather than a test (surefire leaves it
 * out; README gives the command). It plays the device's part under Robolectric: installs the
 * head-unit stand-ins from stubs/ (HeadUnit), starts the servers there and
 * points the app's settings at them, boots the head unit (HeadUnit.boot, before the app is
 * opened), starts MainActivity, creates and starts each service the app asks the system to start,
 * and keeps the main looper and its clock moving in step with real time for -Dseconds seconds,
 * alarms firing as they fall due. Whenever the screen changes it prints what the screen shows (the
 * texts of the window and its open dialogs); it prints each toast, and the posted notifications'
 * texts (the drive loop's status) whenever they change; at the end it writes a PNG of the screen
 * with its dialogs to -Dpng.
 */
package com.mivevia.sharkeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.DiagnosticsServer;
import stubs.HeadUnit;
import stubs.RefusingLicenseServer;
import stubs.UpdateService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int starts;

    @Test public void run() throws Exception {
        long seconds = Long.getLong("seconds", 20);
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        Application app = RuntimeEnvironment.getApplication();
        File release = new File("target/release.apk");
        Files.write(release.toPath(), new byte[4096]);
        try (RefusingLicenseServer license = new RefusingLicenseServer();
             DiagnosticsServer diagnostics = new DiagnosticsServer(new File("target/diagnostics"));
             UpdateService updates = new UpdateService(release, app.getPackageName(), 2, "UNIFIED v2",
                     "Release 2")) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(updates.port()));
            app.getSharedPreferences("sharksight", 0).edit().putString("license_url", license.url())
                    .putString("diagnostics_url", diagnostics.url()).commit();
            HeadUnit.install(app, 1);
            ShadowAlarmManager.setAutoSchedule(true);
            HeadUnit.boot(app);
            startServices(app);
            MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            long began = System.currentTimeMillis();
            String shown = "", noted = "";
            int toasts = 0;
            while (System.currentTimeMillis() - began < seconds * 1000) {
                HeadUnit.run(50);
                startServices(app);
                for (; toasts < ShadowToast.shownToastCount(); toasts++)
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                String note = notifications(app);
                if (!note.equals(noted)) System.out.print(noted = note);
                String now = screen(screen);
                if (!now.equals(shown))
                    System.out.printf("--- %.1f s%n%s", (System.currentTimeMillis() - began) / 1000.0, shown = now);
            }
            write(screen, png);
            System.out.println("Screen written to " + png);
        }
    }

    /**
     * Creates each of the app's services it asked to start (again after it stopped) and delivers
     * the start; destroys each the app asked to stop.
     */
    private void startServices(Application app) throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Other packages' services (the stock AVM's) are theirs to run; the host binds those.
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
                System.out.println("[service] " + name + " created");
            }
            service.withIntent(intent).startCommand(0, ++starts);
        }
    }

    private static String notifications(Application app) {
        StringBuilder out = new StringBuilder();
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications())
            out.append("[notification] ").append(posted.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        return out.toString();
    }

    private static String screen(MainActivity screen) {
        StringBuilder out = new StringBuilder();
        texts(screen.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView) {
            Adapter items = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++)
                out.append("  - ").append(items.getItem(i)).append('\n');
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) out.append(text).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the window and, centred over it, each open dialog. */
    private static void write(MainActivity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.getWindow().getDecorView();
            if (!dialog.isShowing()) continue;
            view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 3 / 5, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
