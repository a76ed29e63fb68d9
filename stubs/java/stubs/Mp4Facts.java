/*
 * Host shadow of android.media.MediaMetadataRetriever: for a file path set as data source it reads
 * from the MP4 itself what the device's media framework reports for the keys the app asks, as
 * decimal strings: the duration in ms from moov/mvhd, and the video width and height from the tkhd
 * of the track whose mdia/hdlr handler is "vide"; null for what the file does not hold. Frames and
 * other keys stay with Robolectric's ShadowMediaMetadataRetriever. Tests and the launcher register
 * it in robolectric.properties (shadows=).
 */
package stubs;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class Mp4Facts extends ShadowMediaMetadataRetriever {
    private static final int MOOV = 0x6D6F6F76, MVHD = 0x6D766864, TRAK = 0x7472616B,
            TKHD = 0x746B6864, MDIA = 0x6D646961, HDLR = 0x68646C72, VIDE = 0x76696465;
    private String duration, width, height;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            for (long[] movie : boxes(file, 0, file.length()))
                if (movie[0] == MOOV)
                    for (long[] box : boxes(file, movie[1], movie[2])) {
                        if (box[0] == MVHD) movieHeader(file, box);
                        if (box[0] == TRAK) track(file, box);
                    }
        } catch (IOException unreadable) {
            // What was read so far stays; the rest is null.
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String value = super.extractMetadata(key);
        if (value != null) return value;
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) return duration;
        if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) return width;
        if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) return height;
        return null;
    }

    /** Timescale and duration follow the creation and modification times (32-bit in version 0, 64 in 1). */
    private void movieHeader(RandomAccessFile file, long[] box) throws IOException {
        file.seek(box[1]);
        boolean v1 = file.readUnsignedByte() == 1;
        if (box[2] - box[1] < (v1 ? 32 : 20)) return;
        file.seek(box[1] + (v1 ? 20 : 12));
        long scale = Integer.toUnsignedLong(file.readInt());
        long units = v1 ? file.readLong() : Integer.toUnsignedLong(file.readInt());
        if (scale > 0 && units >= 0) duration = String.valueOf(Math.round(units * 1000.0 / scale));
    }

    /** Width and height (16.16 fixed point) end the track header: at 76 in version 0, 88 in 1. */
    private void track(RandomAccessFile file, long[] trak) throws IOException {
        long[] header = null;
        boolean video = false;
        for (long[] box : boxes(file, trak[1], trak[2])) {
            if (box[0] == TKHD) header = box;
            if (box[0] == MDIA)
                for (long[] handler : boxes(file, box[1], box[2]))
                    if (handler[0] == HDLR && handler[2] - handler[1] >= 12) {
                        file.seek(handler[1] + 8);
                        video = file.readInt() == VIDE;
                    }
        }
        if (!video || header == null || width != null) return;
        file.seek(header[1]);
        long at = header[1] + (file.readUnsignedByte() == 1 ? 88 : 76);
        if (header[2] - at < 8) return;
        file.seek(at);
        width = String.valueOf(file.readInt() >>> 16);
        height = String.valueOf(file.readInt() >>> 16);
    }

    /** The boxes that tile start..end as {type, body, end}, up to the first that does not fit. */
    private static List<long[]> boxes(RandomAccessFile file, long start, long end) throws IOException {
        List<long[]> found = new ArrayList<>();
        for (long at = start; end - at >= 8; ) {
            file.seek(at);
            long size = Integer.toUnsignedLong(file.readInt());
            int type = file.readInt(), header = 8;
            if (size == 1 && end - at >= 16) { size = file.readLong(); header = 16; }
            if (size == 0) size = end - at;
            if (size < header || size > end - at) break;
            found.add(new long[] {type, at + header, at + size});
            at += size;
        }
        return found;
    }
}
