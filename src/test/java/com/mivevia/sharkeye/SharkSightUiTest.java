/*
 * Drives MainActivity under Robolectric on a 1280 × 720 landscape screen and checks each control
 * through the views and preferences it changes. Covered are camera choice, flattened or original
 * view, recording time, locking and deleting in the clip library, clip details, full-screen and
 * back handling, and how a faded icon draws. Views are found by content description and dialog
 * items by text prefix. Clips are written as minimal MP4 box files into the activity's files/clips
 * directory.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's screen as the app builds it; the licence gate refuses in onResume, after build. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SharkSightUiTest {
    /**
     * Each call builds a new activity through create, start and resume, so a second call reads
     * whatever the first stored in preferences.
     */
    private static MainActivity screen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the first view whose content description matches. If none matches, get(0) throws
     * IndexOutOfBoundsException and the test fails there.
     */
    static View find(MainActivity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        a.design.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Clicks the item of the latest dialog that starts with the given text. */
    static void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Prefix matching lets a caller name an item whose label carries more text. The first
        // match is clicked; if nothing matches, the error lists every item.
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(item)) { shadowOf(dialog).clickOnItem(i); return; }
        throw new AssertionError(item + " not in " + java.util.Arrays.toString(items));
    }

    /** A clip with the boxes Mp4Index.finished needs: mdat, and moov with mvhd and trak. */
    static File clip(MainActivity a, String name) throws Exception {
        // 68 bytes in all: a 16-byte mdat (size, type, 8 zero bytes) and a 52-byte moov. The moov
        // is an 8-byte header, a 28-byte mvhd and a 16-byte trak, so 8 + 28 + 16 = 52 and 16 + 52
        // = 68.
        ByteBuffer b = ByteBuffer.allocate(68);
        b.putInt(16).put("mdat".getBytes()).putLong(0).putInt(52).put("moov".getBytes());
        // In the version 0 mvhd layout, the zero int is version and flags and the zero long is the
        // two times. Then come timescale 1000 and duration 1000, which make one second.
        b.putInt(28).put("mvhd".getBytes()).putInt(0).putLong(0).putInt(1000).putInt(1000);
        b.putInt(16).put("trak".getBytes()).putLong(0);
        // Files.write creates no parent directory, so this relies on files/clips already existing
        // once the activity is built.
        File file = new File(new File(a.getFilesDir(), "clips"), name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test public void cameraButtonSelectsItsCameraAndTheScreenComesBackOnIt() {
        MainActivity a = screen();
        // The second camera button selects camera 5 and stores it as selected_camera. The 8 given
        // to getInt is only the fallback for a missing key.
        a.cameraButtons.get(1).performClick();
        assertEquals(5, a.camera);
        assertTrue(a.cameraButtons.get(1).isSelected());
        assertFalse(a.cameraButtons.get(0).isSelected());
        assertEquals(5, a.getPreferences(0).getInt("selected_camera", 8));
        // A new activity reads camera 5 back from preferences and marks the same button selected.
        MainActivity again = screen();
        assertEquals(5, again.camera);
        assertTrue(again.cameraButtons.get(1).isSelected());
    }

    @Test public void rememberedClipWithAPathIsNotKept() throws Exception {
        MainActivity first = screen();
        File sub = new File(new File(first.getFilesDir(), "clips"), "sub");
        sub.mkdirs();
        // The clip exists on disk, but last_clip names it through a subdirectory. playClip still
        // shows the no-clip toast, so a remembered name with a path in it is not played.
        clip(first, "sub/camera-8-1-flat.mp4");
        first.getPreferences(0).edit().putString("last_clip", "sub/camera-8-1-flat.mp4").commit();
        screen().playClip();
        assertEquals("No saved clip yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void flattenedAndOriginalStoreTheViewMode() {
        MainActivity a = screen();
        SharedPreferences prefs = a.getPreferences(0);
        // Each getBoolean fallback is the opposite of the expected value, so an assert fails if
        // the click did not write "flattened".
        a.originalButton.performClick();
        assertFalse(prefs.getBoolean("flattened", true));
        assertTrue(a.originalButton.isSelected() && !a.flat.isChecked());
        a.flatButton.performClick();
        assertTrue(prefs.getBoolean("flattened", false));
        assertTrue(a.flatButton.isSelected() && a.flat.isChecked());
    }

    @Test public void recordingsListsSavedClips() throws Exception {
        MainActivity a = screen();
        clip(a, "camera-8-1000-flat.mp4");
        // choose throws when the Recordings dialog lacks the clip; that is this test's only check.
        find(a, "Recordings").performClick();
        choose("camera-8-1000-flat.mp4");
    }

    @Test public void settingsDialogChangesTheRecordingTime() {
        MainActivity a = screen();
        find(a, "Menu").performClick();
        choose("Recording settings");
        // Each choose clicks in the latest dialog, so every click must open the next dialog in the
        // chain. "5 minutes" must store 300 seconds; 180 is only the fallback.
        choose("Recording time");
        choose("5 minutes");
        assertEquals(300, a.getPreferences(0).getInt("duration_seconds", 180));
    }

    @Test public void libraryLocksAndDeletesAClip() throws Exception {
        MainActivity a = screen();
        File clip = clip(a, "camera-8-1000-flat.mp4");
        find(a, "Menu").performClick();
        choose("Clip library");
        choose("camera-8-1000-flat.mp4");
        choose("Lock");
        // Lock renames the clip in place with a PROTECTED- prefix. The locked file is then reached
        // through Events and deleted there.
        File locked = new File(clip.getParentFile(), "PROTECTED-" + clip.getName());
        assertTrue(locked.isFile());
        find(a, "Menu").performClick();
        choose("Events");
        choose(locked.getName());
        choose("Delete");
        assertFalse(locked.exists());
    }

    @Test public void detailsShowTheSizeAndDurationOfACapturedClip() throws Exception {
        MainActivity a = screen();
        // The capture stand-in's encode probe records 30 frames at 30 fps: one second of its 64 × 48 picture.
        ProcessBuilder probe = new ProcessBuilder("stubs/native/libsharkeye_capture.so", "--health-capture-flat", "8",
                new File(new File(a.getFilesDir(), "clips"), "camera-8-1000-flat").getPath(), "30");
        probe.environment().put("SHARK_HEALTH_PROBE", "1:7:1:1:8:5");
        assertEquals(0, probe.start().waitFor());
        find(a, "Menu").performClick();
        choose("Clip library");
        choose("camera-8-1000-flat.mp4");
        choose("Details");
        // The clip holds one second of a 64 × 48 picture, so details show 00:01, and a size below
        // one megabyte shows as 0 MB.
        assertEquals("64 × 48   00:01   0 MB",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void backClosesTheFullScreenViewBeforeLeaving() {
        MainActivity a = screen();
        find(a, "Rear camera").performClick();
        // The first back press only leaves full screen and keeps the activity. Only the second
        // press finishes it.
        assertTrue(a.liveView.fullscreen());
        a.onBackPressed();
        assertFalse(a.liveView.fullscreen());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aFadedIconDrawsFaded() {
        SharkSightDesign.Icon icon = new SharkSightDesign.Icon("stop", SharkSightUi.TEXT);
        icon.setBounds(0, 0, 48, 48);
        // NATIVE graphics mode renders real pixels into the bitmap. The assert needs the stop
        // glyph to cover the centre pixel 24,24 and to carry the icon's 0x40 alpha there.
        icon.setAlpha(0x40);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        assertEquals(0x40, Color.alpha(bitmap.getPixel(24, 24)));
    }
}
