/*
 * Checks that opening SentryActivity shows its coming-soon toast and that the activity is already
 * finishing once setup returns.
 */
package com.mivevia.sharkeye.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SentryActivityTest {
    @Test public void openingTheScreenSaysComingSoonAndCloses() {
        SentryActivity activity = Robolectric.buildActivity(SentryActivity.class).setup().get();
        assertEquals("Sentry is coming soon. It is not active in this build.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
