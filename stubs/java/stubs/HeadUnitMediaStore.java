/*
 * The head unit's media store for the "media" authority, in place of Robolectric's own (which
 * picks the folder by MIME type alone). Rows are real files at RELATIVE_PATH/DISPLAY_NAME under
 * their volume's folder: the external storage directory for "external" and "external_primary",
 * a mounted StorageManager volume's directory for its MediaStore name (a USB drive's fs UUID).
 * Their columns sit in an in-memory table. It takes the Downloads collection
 * (<volume>/downloads, under Download/) and the video one (<volume>/video/media, under DCIM,
 * Movies or Pictures) as the device does: insert, openFile for writing and reading, update of
 * IS_PENDING, delete (row and file) and query. HeadUnit.install registers it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HeadUnitMediaStore extends ContentProvider {
    private SQLiteDatabase rows;

    @Override public boolean onCreate() {
        rows = SQLiteDatabase.create(null);
        rows.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume_name TEXT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER, owner_package_name TEXT,"
                + " _size INTEGER, _data TEXT)");
        return true;
    }

    /** How many path segments name the uri's collection: <volume>/downloads or <volume>/video/media. */
    private static int collection(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 2 && path.get(1).equals("downloads")) return 2;
        if (path.size() >= 3 && path.get(1).equals("video") && path.get(2).equals("media")) return 3;
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    private static String volume(Uri uri) {
        String name = uri.getPathSegments().get(0);
        return name.equals("external") ? MediaStore.VOLUME_EXTERNAL_PRIMARY : name;
    }

    private File root(String volume) {
        if (volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)) return Environment.getExternalStorageDirectory();
        for (StorageVolume v : getContext().getSystemService(StorageManager.class).getStorageVolumes())
            if (volume.equals(v.getMediaStoreVolumeName()) && Environment.MEDIA_MOUNTED.equals(v.getState()))
                return v.getDirectory();
        throw new IllegalArgumentException("Volume " + volume + " not found");
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        boolean downloads = collection(uri) == 2;
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        relative = relative == null ? (downloads ? "Download/" : "Movies/") : relative.replaceAll("/*$", "/");
        String top = relative.substring(0, relative.indexOf('/'));
        List<String> allowed = downloads ? List.of("Download") : List.of("DCIM", "Movies", "Pictures");
        if (!allowed.contains(top))
            throw new IllegalArgumentException("Primary directory " + top + " not allowed for " + uri
                    + "; allowed directories are " + allowed);
        File file = new File(root(volume(uri)), relative + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not create " + file, e);
        }
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        row.put(MediaStore.MediaColumns.VOLUME_NAME, volume(uri));
        row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        row.put(MediaStore.MediaColumns.SIZE, 0);
        row.put("_data", file.getPath());
        return ContentUris.withAppendedId(uri, rows.insertOrThrow("files", null, row));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException("No item at " + uri);
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Sets IS_PENDING on the rows, with the size their files have now. */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor row = query(uri, new String[] {"_id", "_data"}, selection, selectionArgs, null)) {
            while (row.moveToNext()) {
                ContentValues set = new ContentValues();
                set.put(MediaStore.MediaColumns.IS_PENDING, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
                set.put(MediaStore.MediaColumns.SIZE, new File(row.getString(1)).length());
                count += rows.update("files", set, "_id = ?", new String[] {row.getString(0)});
            }
        }
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor row = query(uri, new String[] {"_id", "_data"}, selection, selectionArgs, null)) {
            while (row.moveToNext()) {
                new File(row.getString(1)).delete();
                count += rows.delete("files", "_id = ?", new String[] {row.getString(0)});
            }
        }
        return count;
    }

    /** Rows of the uri's collection, volume (every volume for "external") and item, with the caller's selection. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        ArrayList<String> args = new ArrayList<>();
        String where = collection(uri) == 2 ? "relative_path LIKE 'Download/%'" : "mime_type LIKE 'video/%'";
        if (!path.get(0).equals("external")) { where += " AND volume_name = ?"; args.add(volume(uri)); }
        if (path.size() > collection(uri)) { where += " AND _id = ?"; args.add(uri.getLastPathSegment()); }
        if (selection != null) where += " AND (" + selection + ")";
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return rows.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override public String getType(Uri uri) { return null; }
}
