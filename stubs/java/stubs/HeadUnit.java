/*
 * The host's device setup for tests and the launcher: install(app, boot) makes the Robolectric
 * application look like the head unit to the app's own code (boot counter, the native stand-ins
 * as nativeLibraryDir, the loader at /system/bin/linker64, the app's folders in the SHARKEYE_HOST
 * file, the stock AVM packages and their service bound to an AvmService, the "media" authority
 * answered by a HeadUnitMediaStore, fine location granted as on the head unit, an accelerometer).
 * Call it each time the host creates the app, with DeviceFileOs registered as a shadow, from the
 * project folder. boot sends the boot broadcast the system sends once the head unit is up; run
 * advances the main looper in step with real time.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

public final class HeadUnit {
    /** Sets the device up for app with the given boot number and returns the AVM service stand-in. */
    public static AvmService install(Application app, int boot) throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, boot);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        if (!new File("/system/bin/linker64").exists()
                && new ProcessBuilder("sh", "stubs/install-linker64.sh").inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("/system/bin/linker64 could not be installed");
        String host = System.getenv("SHARKEYE_HOST");
        if (host == null) throw new IllegalStateException("SHARKEYE_HOST names no file");
        File dirs = new File(host);
        dirs.getParentFile().mkdirs();
        Files.write(dirs.toPath(), ("files=" + app.getFilesDir().getAbsolutePath() + "\ncapture="
                + app.getExternalFilesDir("capture").getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(HeadUnitMediaStore.class, MediaStore.AUTHORITY);
        ComponentName component = new ComponentName("com.ts.avm", "com.ts.avm.AvmAndroidService");
        ServiceInfo service = new ServiceInfo();
        service.packageName = component.getPackageName();
        service.name = component.getClassName();
        service.exported = true;
        install(app, "com.ts.avm", service);
        install(app, "com.byd.avm");
        AvmService avm = new AvmService();
        shadowOf(app).setComponentNameAndServiceForBindService(component, avm);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return avm;
    }

    /** The system's boot broadcast once the device is up; the main looper runs its receivers. */
    public static void boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(Application app, String name, ServiceInfo... services) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "stand-in";
        info.services = services;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper for ms of real time, its clock advanced in steps of at most 500 ms. */
    public static void run(long ms) throws InterruptedException {
        long start = System.nanoTime(), done = 0;
        while (done < ms) {
            Thread.sleep(Math.min(20, ms - done));
            long now = Math.min(ms, (System.nanoTime() - start) / 1_000_000);
            for (long step; done < now; done += step)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step = Math.min(500, now - done)));
        }
    }

    private HeadUnit() {}
}
