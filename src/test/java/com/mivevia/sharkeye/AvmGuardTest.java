/*
 * Drives AvmGuard against the AVM stub, which is installed with the value 3, and a listener that
 * collects every published state. The test waits for state 1, switches the stub to 2 and waits for
 * that. After close it reads the guard's record file in the capture folder and checks that no
 * temporary files remain there.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.AvmService;
import stubs.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class AvmGuardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, so the listener can add states from any thread while await reads them.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    /**
     * Calls HeadUnit.run(50) at most 100 times until the state has been seen; on failure the
     * message prints every state collected.
     */
    private void await(int state) throws Exception {
        for (int i = 0; i < 100 && !states.contains(state); i++) HeadUnit.run(50);
        assertTrue(states.toString(), states.contains(state));
    }

    @Test public void guardPublishesTheStateTheServiceReports() throws Exception {
        AvmService avm = HeadUnit.install(app, 3);
        File folder = app.getExternalFilesDir("capture");
        AvmGuard guard = new AvmGuard(app, folder, (AvmGuard.Listener) states::add);
        guard.start();
        await(1);
        avm.setState(2);
        await(2);
        guard.close();
        String record = new String(Files.readAllBytes(new File(folder, "guard-v2").toPath())).trim();
        // The 3 right after the prefix is the value given to HeadUnit.install.
        assertTrue(record, record.startsWith("SHARK_ADMISSION_V2 3 "));
        assertEquals(0, folder.list((dir, name) -> name.endsWith(".sharksight-tmp")).length);
    }
}
