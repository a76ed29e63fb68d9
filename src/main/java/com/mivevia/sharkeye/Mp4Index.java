/*
 * Checks whether an MP4 file is structurally complete by walking its boxes and descending only
 * into the ones it needs. finished makes a lighter pass: it needs a non-empty mdat payload and a
 * movie box with a known duration and a track, and it caches positive results per path, keyed by
 * length and modification time. videoProof makes a stricter pass under one shared box budget. It
 * first collects every mdat payload range, then descends through movie, track, media, media info
 * and sample table, requiring each chunk of samples to lie inside those ranges in ascending,
 * non-overlapping order. A malformed box becomes an exception, which the public entry points turn
 * into false or null.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded MP4 structural proof.
 * Ordered payload references prevent overlap, overrun and aliasing.
 */
public final class Mp4Index {
    /**
     * Access-ordered map used as an LRU cache of paths already proven complete, mapped to the
     * length:lastModified state they had then; every access is synchronized on the map itself.
     */
    private static final Map<String, String> completed = new LinkedHashMap<String, String>(256, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Once a put pushes the size past 512, the least recently used path is evicted.
            return size() > 512;
        }
    };
    private Mp4Index() { }

    public static boolean finished(File input) {
        if (input == null || !input.isFile() || input.length() < 32) return false;
        String path = input.getAbsolutePath();
        // For example, a 1000-byte file modified at time 5 gives "1000:5"; any rewrite that
        // changes either value misses the cache.
        String state = input.length() + ":" + input.lastModified();
        synchronized (completed) {
            if (state.equals(completed.get(path))) return true;
        }
        boolean valid = false;
        try (RandomAccessFile file = new RandomAccessFile(input, "r")) {
            long size = file.length(), at = 0;
            int boxes = 0;
            boolean mdat = false, movie = false;
            // The loop stops after 4096 top-level boxes; if the file is not fully consumed by
            // then, at stays below size and the result is false.
            while (at < size && ++boxes <= 4096) {
                Box box = box(file, at, size);
                // An unparsable box returns false straight from the try block, so nothing is
                // cached.
                if (box == null) return false;
                if (box.type == 0x6D646174) mdat |= box.end > box.body;
                if (box.type == 0x6D6F6F76) {
                    movie |= movie(file, box.body, box.end);
                }
                // A box end is always at least 8 bytes past its start, so the walk always
                // advances.
                at = box.end;
            }
            // at == size requires the boxes to tile the file exactly, and the length comparison
            // rejects a file that grew while it was open.
            valid = at == size && mdat && movie && size == input.length();
        } catch (Exception ignored) { }
        // The state is read again so that a file changed during parsing is not cached under its
        // old state.
        if (valid && state.equals(input.length() + ":" + input.lastModified())) {
            synchronized (completed) {
                completed.put(path, state);
            }
        }
        return valid;
    }

    /**
     * Returns null unless the file has a brand box with at least 8 body bytes, at least one
     * non-empty mdat, and a video track whose duration is between 1 ms and 24 hours. The file must
     * also keep the same length and modification time throughout the check.
     */
    static VideoProof videoProof(File input) {
        if (input == null || !input.isFile() || input.length() < 64) return null;
        long expectedLength = input.length();
        long expectedModified = input.lastModified();
        try (RandomAccessFile file = new RandomAccessFile(input, "r")) {
            long size = file.length(), at = 0;
            // One budget of 4096 boxes is shared by every level of the walk, including
            // sample-entry children, which bounds the total work per file.
            Budget budget = new Budget();
            List<Range> media = new ArrayList<>(), movies = new ArrayList<>();
            boolean brand = false;
            while (at < size) {
                // A malformed box throws; the catch at the end maps any exception to null.
                Box box = boundedBox(file, at, size, budget);
                if (box.type == 0x66747970) brand |= box.end - box.body >= 8;
                if (box.type == 0x6D646174 && box.end > box.body) {
                    // At most 256 mdat and 16 movie boxes are accepted before the walk gives up.
                    if (media.size() >= 256) throw new IOException("mdat count");
                    media.add(new Range(box.body, box.end));
                }
                if (box.type == 0x6D6F6F76) {
                    if (movies.size() >= 16) throw new IOException("moov count");
                    movies.add(new Range(box.body, box.end));
                }
                at = box.end;
            }
            int videoTracks = 0;
            long durationMs = 0;
            // Movie boxes are examined only after the whole file is walked, so chunk offsets can
            // point into mdat boxes that appear after the movie box.
            for (Range movie : movies) {
                long[] value = videoMovie(file, movie.start, movie.end, budget, media);
                // Video tracks are summed across movie boxes, while the duration is the largest
                // track duration found.
                videoTracks += (int) value[0];
                durationMs = Math.max(durationMs, value[1]);
            }
            if (at != size || !brand || media.isEmpty() || videoTracks < 1 ||
                    durationMs < 1 || durationMs > 86_400_000L) return null;
            if (size != expectedLength || input.length() != expectedLength ||
                    input.lastModified() != expectedModified) return null;
            return new VideoProof(size, durationMs, videoTracks);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Walks the children of one movie box and returns {number of video tracks, longest video
     * duration in ms}; tracks that yield 0 are not counted.
     */
    private static long[] videoMovie(RandomAccessFile file, long start, long end,
                                     Budget budget, List<Range> media) throws Exception {
        int videoTracks = 0;
        long duration = 0;
        long at = start;
        for (; at < end;) {
            Box box = boundedBox(file, at, end, budget);
            if (box.type == 0x7472616b) {
                long value = videoTrack(file, box.body, box.end, budget, media);
                if (value > 0) { videoTracks++; duration = Math.max(duration, value); }
            }
            at = box.end;
        }
        if (at != end) throw new IOException("movie boundary");
        return new long[] { videoTracks, duration };
    }

    /**
     * Returns the media duration in ms for a video track, or 0 when the track has no media box or
     * its media is not a complete video.
     */
    private static long videoTrack(RandomAccessFile file, long start, long end,
                                   Budget budget, List<Range> media) throws Exception {
        long duration = 0;
        boolean seen = false;
        long at = start;
        for (; at < end;) {
            Box box = boundedBox(file, at, end, budget);
            if (box.type == 0x6D646961) {
                if (seen) throw new IOException("duplicate media");
                duration = videoMedia(file, box.body, box.end, budget, media);
                seen = true;
            }
            at = box.end;
        }
        if (at != end) throw new IOException("track boundary");
        return duration;
    }

    /**
     * Reads one media box. A media header, a handler and a media info box may each appear at most
     * once, and the handler is mandatory. The method returns the header duration only if the
     * handler is video and the sample table checks out.
     */
    private static long videoMedia(RandomAccessFile file, long start, long end,
                                   Budget budget, List<Range> media) throws Exception {
        long duration = 0;
        boolean headerSeen = false, handlerSeen = false, videoHandler = false, infoSeen = false, tableSeen = false;
        long at = start;
        for (; at < end;) {
            Box box = boundedBox(file, at, end, budget);
            if (box.type == 0x6D646864) {
                if (headerSeen || box.end - box.body < 24) throw new IOException("mdhd");
                file.seek(box.body);
                int version = file.readUnsignedByte();
                // After one version byte, three flag bytes and the creation and modification
                // times, the timescale sits at offset 12 for version 0 (32-bit times) or 20 for
                // version 1 (64-bit times).
                long field = version == 0 ? 12 : version == 1 ? 20 : -1;
                if (field < 0 || box.end - box.body < (version == 0 ? 24 : 36)) {
                    throw new IOException("mdhd version");
                }
                file.seek(box.body + field);
                long timescale = Integer.toUnsignedLong(file.readInt());
                long raw = version == 0 ? Integer.toUnsignedLong(file.readInt()) : file.readLong();
                if (timescale > 0 && raw > 0 && raw < Long.MAX_VALUE) {
                    // For example, a timescale of 600 with a raw duration of 3000 gives 5000 ms.
                    double millis = raw * 1000d / timescale;
                    // An out-of-range duration leaves 0, which makes this track not count as
                    // video.
                    if (millis >= 1 && millis <= 86_400_000d) duration = (long) millis;
                }
                headerSeen = true;
            } else if (box.type == 0x68646c72) {
                if (handlerSeen || box.end - box.body < 12) throw new IOException("handler");
                // The handler type follows 4 bytes of version and flags and 4 further bytes.
                file.seek(box.body + 8);
                videoHandler = file.readInt() == 0x76696465;
                handlerSeen = true;
            } else if (box.type == 0x6D696E66) {
                if (infoSeen) throw new IOException("minf");
                infoSeen = true;
                // Only the media info box's sample table result is kept here; its other children
                // are skipped.
                tableSeen = videoMinf(file, box.body, box.end, budget, media);
            }
            at = box.end;
        }
        if (end != at || !handlerSeen) throw new IOException("media boundary");
        return videoHandler && headerSeen && infoSeen && tableSeen ? duration : 0;
    }

    private static boolean videoMinf(RandomAccessFile file, long start, long end,
                                     Budget budget, List<Range> media) throws Exception {
        boolean seen = false, valid = false;
        long at = start;
        for (; at < end;) {
            Box box = boundedBox(file, at, end, budget);
            if (box.type == 0x7374626c) {
                if (seen) throw new IOException("stbl");
                seen = true;
                valid = videoSampleTable(file, box.body, box.end, budget, media);
            }
            at = box.end;
        }
        if (at != end) throw new IOException("minf boundary");
        return seen && valid;
    }

    /**
     * Parses the sample description, sample sizes, timing, sample-to-chunk map and chunk offsets,
     * each allowed once, and hands them to TrackTable.valid for cross-checking against the mdat
     * ranges.
     */
    private static boolean videoSampleTable(RandomAccessFile file, long start, long end,
                                           Budget budget, List<Range> media) throws Exception {
        TrackTable table = new TrackTable();
        long at = start;
        for (; at < end;) {
            Box box = boundedBox(file, at, end, budget);
            if (box.type == 0x73747364) {
                if (table.description || box.end - box.body < 16) {
                    throw new IOException("stsd");
                }
                table.description = true;
                // Skips version and flags to read the entry count, which must be exactly 1.
                file.seek(box.body + 4);
                if (Integer.toUnsignedLong(file.readInt()) != 1) {
                    throw new IOException("stsd count");
                }
                // The single sample entry must fill the rest of the description box exactly.
                Box entry = boundedBox(file, box.body + 8, box.end, budget);
                if (entry.end != box.end || entry.end - entry.body < 78) {
                    throw new IOException("stsd trailing");
                }
                // Sample entry type decides which codec configuration box is required.
                int config = entry.type == 0x61766331 || entry.type == 0x61766333 ? 0x61766343 :
                        entry.type == 0x68766331 || entry.type == 0x68657631 ? 0x68766343 :
                                entry.type == 0x6D703476 ? 0x65736473 : 0;
                // Child boxes of the entry start after its first 78 body bytes.
                long child = entry.body + 78;
                while (child < entry.end) {
                    Box sub = boundedBox(file, child, entry.end, budget);
                    // The codec flag is set only by a child of the required type whose body meets
                    // that type's minimum length of 23, 7 or 4 bytes.
                    if (sub.type == config && sub.end - sub.body >= (config == 0x68766343 ? 23 :
                            config == 0x61766343 ? 7 : 4)) {
                        table.codec = true;
                    }
                    child = sub.end;
                }
                // An entry type with no mapped configuration box is rejected, even though its
                // children were walked.
                if (child != entry.end || config == 0) throw new IOException("codec config");
            } else if (box.type == 0x7374737a) {
                if (table.sizes != null || box.end - box.body < 12) {
                    throw new IOException("stsz");
                }
                file.seek(box.body + 4);
                long defaultSize = Integer.toUnsignedLong(file.readInt());
                long count = Integer.toUnsignedLong(file.readInt());
                // Tables with fewer than 2 or more than 100,000 samples are rejected.
                if (count < 2 || count > 100_000L) throw new IOException("empty samples");
                // With a per-sample table, 3 samples need a body of 12 + 4 * 3 = 24 bytes; with a
                // default size, the body must be exactly 12 bytes.
                if (defaultSize == 0 && box.end - box.body != 12 + 4 * count ||
                        defaultSize != 0 && box.end - box.body != 12) {
                    throw new IOException("stsz length");
                }
                table.sizes = new long[(int) count];
                for (int i = 0; i < table.sizes.length; i++) {
                    table.sizes[i] = defaultSize == 0 ? Integer.toUnsignedLong(file.readInt()) : defaultSize;
                    if (table.sizes[i] < 1) throw new IOException("zero sample");
                }
            } else if (box.type == 0x73747473) {
                if (table.timingCount >= 0 || box.end - box.body < 8) {
                    throw new IOException("stts");
                }
                file.seek(box.body + 4);
                long entries = Integer.toUnsignedLong(file.readInt()), total = 0;
                // Each timing entry is 8 bytes, so 2 entries require a body of 24 bytes.
                if (entries < 1 || entries > 20_000 || box.end - box.body != 8 + entries * 8) {
                    throw new IOException("stts length");
                }
                for (long i = 0; i < entries; i++) {
                    long count = Integer.toUnsignedLong(file.readInt());
                    long delta = Integer.toUnsignedLong(file.readInt());
                    // The total is checked before adding, so the summed sample count can never
                    // exceed 100,000.
                    if (count < 1 || delta < 1 || total > 100_000L - count) {
                        throw new IOException("stts values");
                    }
                    total += count;
                }
                // valid later requires this total to equal the number of sample sizes.
                table.timingCount = total;
            } else if (box.type == 0x73747363) {
                if (table.chunks != null || box.end - box.body < 8) {
                    throw new IOException("stsc");
                }
                file.seek(box.body + 4);
                long entries = Integer.toUnsignedLong(file.readInt());
                if (entries < 1 || entries > 20_000 || box.end - box.body != 8 + entries * 12) {
                    throw new IOException("stsc length");
                }
                table.chunks = new ChunkMap[(int) entries];
                long previous = 0;
                for (int i = 0; i < table.chunks.length; i++) {
                    long first = Integer.toUnsignedLong(file.readInt());
                    long count = Integer.toUnsignedLong(file.readInt());
                    long description = Integer.toUnsignedLong(file.readInt());
                    // First-chunk numbers must be strictly increasing from 1, and every entry must
                    // use sample description 1.
                    if (first < 1 || first <= previous || count < 1 ||
                            count > 100_000L || description != 1) {
                        throw new IOException("stsc values");
                    }
                    table.chunks[i] = new ChunkMap(first, count);
                    previous = first;
                }
                if (table.chunks[0].first != 1) throw new IOException("stsc first");
            } else if (box.type == 0x7374636f || box.type == 0x636f3634) {
                if (table.offsets != null || box.end - box.body < 8) {
                    throw new IOException("chunk offsets");
                }
                // The 64-bit offset variant stores 8 bytes per entry, and the 32-bit one stores 4.
                boolean large = box.type == 0x636f3634;
                file.seek(box.body + 4);
                long count = Integer.toUnsignedLong(file.readInt());
                if (count < 1 || count > 20_000 ||
                        box.end - box.body != 8 + count * (large ? 8 : 4)) {
                    throw new IOException("chunk offset length");
                }
                table.offsets = new long[(int) count];
                for (int i = 0; i < table.offsets.length; i++) {
                    long value = large ? file.readLong() : Integer.toUnsignedLong(file.readInt());
                    // A 64-bit value with the top bit set reads as negative and is rejected.
                    if (value < 0) throw new IOException("chunk offset");
                    table.offsets[i] = value;
                }
            }
            at = box.end;
        }
        if (at != end) throw new IOException("stbl boundary");
        return table.valid(media);
    }

    /**
     * Wraps box with the shared budget: each call consumes one unit, and running out or hitting a
     * malformed box throws instead of returning null.
     */
    private static Box boundedBox(RandomAccessFile file, long at, long end,
                                  Budget budget) throws Exception {
        if (--budget.remaining < 0) throw new IOException("box budget");
        Box box = box(file, at, end);
        if (box == null) throw new IOException("box");
        return box;
    }

    /**
     * Lighter check for finished: the movie box must be tiled exactly by its children and contain
     * a track with at least 8 body bytes plus a movie header with a positive scale and a known
     * duration.
     */
    private static boolean movie(RandomAccessFile file, long start, long end) throws Exception {
        boolean header = false, track = false;
        int boxes = 0;
        long at = start;
        for (; at < end && ++boxes <= 4096;) {
            Box box = box(file, at, end);
            if (box == null) return false;
            if (box.type == 0x7472616b) track |= box.end - box.body >= 8;
            if (box.type == 0x6D766864) {
                file.seek(box.body);
                int version = file.readUnsignedByte();
                // Version 0 needs 12 + 4 + 4 = 20 body bytes, and version 1 needs 20 + 4 + 8 = 32.
                long scaleOffset = version == 0 ? 12 : version == 1 ? 20 : -1;
                long minimum = version == 0 ? 20 : 32;
                if (scaleOffset < 0 || box.end - box.body < minimum) return false;
                file.seek(box.body + scaleOffset);
                long scale = Integer.toUnsignedLong(file.readInt());
                long duration = version == 0 ? Integer.toUnsignedLong(file.readInt()) : file.readLong();
                // Placeholder durations (32-bit all ones or Long.MAX_VALUE) do not count as known.
                header |= scale > 0 && duration > 0 && duration != 0xffff_ffffL && duration != Long.MAX_VALUE;
            }
            at = box.end;
        }
        return at == end && header && track;
    }

    /**
     * Parses one box header starting at at and returns null if it does not fit inside end.
     */
    private static Box box(RandomAccessFile file, long at, long end) throws Exception {
        if (end - at < 8) return null;
        file.seek(at);
        long size = Integer.toUnsignedLong(file.readInt());
        int type = file.readInt(), header = 8;
        // A 32-bit size of 1 means a 64-bit size follows the type, making the header 16 bytes.
        if (size == 1) {
            if (end - at < 16) return null;
            size = file.readLong();
            header = 16;
        }
        // A size of 0 extends the box to end; for example, at = 100 and end = 1000 give body 108
        // and end 1000.
        if (size == 0) size = end - at;
        // A negative 64-bit size is below the header length and is rejected, as is any box that
        // would run past end.
        return size < header || size > end - at ? null : new Box(type, at + header, at + size);
    }

    private static final class Range {
        final long start, end;

        Range(long start, long end) {
            this.start = start;
            this.end = end;
        }

        boolean contains(long offset, long size) {
            // Written as offset <= end - size to avoid overflow; with range 100..200, offset 150
            // and size 50 fit exactly.
            return size > 0 && offset >= start && offset <= end - size;
        }
    }

    /**
     * Mutable counter passed by reference so nested walks draw from one pool.
     */
    private static final class Budget {
        int remaining = 4096;
    }

    /**
     * One sample-to-chunk entry: from chunk number first onward, each chunk holds samples samples
     * until the next entry's first.
     */
    private static final class ChunkMap {
        final long first, samples;

        ChunkMap(long first, long samples) {
            this.first = first;
            this.samples = samples;
        }
    }

    /**
     * Collects a sample table's parsed pieces; null arrays and a timingCount of -1 mean that the
     * box was not seen.
     */
    private static final class TrackTable {
        boolean description, codec;
        long[] sizes, offsets;
        ChunkMap[] chunks;
        long timingCount = -1;

        boolean valid(List<Range> media) {
            if (!description || !codec || sizes == null ||
                    timingCount != sizes.length || offsets == null || chunks == null) {
                return false;
            }
            // The last map entry's first chunk must exist among the chunk offsets.
            long lastFirst = chunks[chunks.length - 1].first;
            if (lastFirst > offsets.length) return false;
            int sample = 0, map = 0;
            long previous = -1;
            // Chunk numbers are 1-based; map advances to the last entry whose first chunk is at or
            // below the current one.
            for (int chunk = 1; chunk <= offsets.length; chunk++) {
                while (map + 1 < chunks.length && chunks[map + 1].first <= chunk) map++;
                long count = chunks[map].samples;
                // The chunk cannot claim more samples than remain in the size table.
                if (count > sizes.length - sample) return false;
                long byteCount = 0;
                for (long i = 0; i < count; i++, sample++) {
                    // The sum is checked before adding, so a chunk's byte count cannot overflow.
                    if (byteCount > Long.MAX_VALUE - sizes[sample]) return false;
                    byteCount += sizes[sample];
                }
                long offset = offsets[chunk - 1];
                // Each chunk must start at or after the previous chunk's end, which rules out
                // overlap and backwards order.
                if (offset < previous) return false;
                boolean inside = false;
                // The whole chunk must fit inside a single mdat payload range.
                for (Range payload : media) {
                    if (payload.contains(offset, byteCount)) {
                        inside = true;
                        break;
                    }
                }
                if (!inside) return false;
                previous = offset + byteCount;
            }
            // For example, a map of (1, 2 samples) then (3, 1 sample) over 3 chunks consumes 5
            // samples, so exactly 5 sizes are required.
            return sample == sizes.length;
        }
    }

    /**
     * A parsed box: body is the offset just past its header, and end is the offset just past the
     * box.
     */
    private static final class Box {
        final int type;
        final long body, end;

        Box(int type, long body, long end) {
            this.type = type;
            this.body = body;
            this.end = end;
        }
    }

    /**
     * Result of videoProof: file size in bytes, longest video duration in ms, and video track
     * count.
     */
    static final class VideoProof {
        final long bytes, durationMs;
        final int tracks;

        VideoProof(long bytes, long durationMs, int tracks) {
            this.bytes = bytes;
            this.durationMs = durationMs;
            this.tracks = tracks;
        }
    }
}
