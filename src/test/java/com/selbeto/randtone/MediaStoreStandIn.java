/*
 * Registers itself under the media authority and keeps its rows in a static list that install
 * clears, so rows outlive provider instances within a test. add appends a row whose id is its
 * 1-based position and whose date_added equals that id. query matches by id when the URI ends in
 * digits, otherwise by volume, then narrows by the _data argument. openFile resolves a URI through
 * query and opens the row's file read-only; insert, update and delete change nothing.
 */
package com.selbeto.randtone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.data.RingtoneInfo;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media library for tests: audio rows on the "internal" (system tones) and
 * "external" (songs) volumes, each backed by a real file. Answers the column queries and the
 * "_data=?" lookups the app and RingtoneManager make; a row's id finds it on either volume.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>();
    /**
     * Each row's array follows this order, so a column's index here is its index into the row.
     */
    private static final String[] COLUMNS = {"_id", "volume", "_data", "title", "artist", "duration", "title_key", "date_added"};

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Adds an audio row for the file and returns its content URI, named as the platform names it. */
    public static Uri add(String volume, File file, String title, String artist, int duration) {
        // Ids start at 1 and follow insertion order; rows go away only through install.
        long id = rows.size() + 1;
        rows.add(new Object[]{id, volume, file.getAbsolutePath(), title, artist, duration, title.toLowerCase(), id});
        // getContentUriForPath picks the internal or external URI from the file path, whatever the
        // volume argument says; matching by id still finds the row.
        return Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), String.valueOf(id));
    }

    /** Writes a small audio file at this path under the external storage. */
    public static File audio(String relativePath) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        // Three bytes give a file that exists and can be opened; the content is not real audio.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /** Adds the file's media row and stores it as a tone of the type, as the add screens do. */
    public static RingtoneInfo storeTone(Context context, String title, File file, int type) {
        // The RingtoneInfo comes from RingtoneDaoTest's helper and gets a new external row as its
        // uri before it is inserted into the DAO.
        RingtoneInfo info = RingtoneDaoTest.tone(title, file.getAbsolutePath(), type);
        info.setUri(add("external", file, title, "artist", 3000).toString());
        RingtoneDao.getInstance(context).insert(info);
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection returns every column in COLUMNS order.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        String volume = uri.getPathSegments().get(0);
        String id = uri.getLastPathSegment();
        for (Object[] row : rows) {
            // A numeric last segment matches on id across both volumes, while a table URI matches
            // on volume. A selection containing _data=? further requires selectionArgs[0] to equal
            // the row's path.
            boolean match = (id.matches("\\d+") ? id.equals(String.valueOf(row[0])) : volume.equals(row[1]))
                    && (selection == null || !selection.contains("_data=?") || selectionArgs[0].equals(row[2]));
            if (match) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int column = java.util.Arrays.asList(COLUMNS).indexOf(columns[i]);
                    // A requested column missing from COLUMNS is answered with 1, so callers still
                    // get a value.
                    values[i] = column >= 0 ? row[column] : 1;
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports audio/ogg, whatever row it names.
        return "audio/ogg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        // An unknown id gives an empty cursor, which raises FileNotFoundException.
        if (!cursor.moveToFirst()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The selection passed to query is null, so for a table URI the first row on that volume
        // is opened.
        return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
