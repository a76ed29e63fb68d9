/*
 * Host shadow of android.media.projection.MediaProjectionManager, the device's screen capture:
 * getMediaProjection(RESULT_OK, consent) hands back a real MediaProjection over a projection
 * binder stand-in whose calls do nothing, so its callbacks register and its virtual display is
 * created (Robolectric's display manager makes the display); any other result code gives null, as
 * on the device. Tests and the launcher register it in robolectric.properties (shadows=).
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ScreenCapture {
    @RealObject private MediaProjectionManager manager;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        Context context = ReflectionHelpers.getField(manager, "mContext");
        return new MediaProjection(context, new IMediaProjection.Default());
    }
}
