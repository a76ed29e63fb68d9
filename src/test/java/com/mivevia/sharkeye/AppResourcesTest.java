/*
 * Checks that the Robolectric host runs with the app's own manifest and resources: the package
 * name, a version name beginning "UNIFIED v", and R ids for two drawables that resolve back to
 * their entry names.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test public void hostLoadsTheAppsManifestAndPinnedResourceIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.mivevia.sharkeye", app.getPackageName());
        // Only the prefix of versionName is checked, so any number after "UNIFIED v" passes.
        assertTrue(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.startsWith("UNIFIED v"));
        assertEquals("eye", app.getResources().getResourceEntryName(R.drawable.eye));
        assertEquals("mountains", app.getResources().getResourceEntryName(R.drawable.mountains));
    }
}
