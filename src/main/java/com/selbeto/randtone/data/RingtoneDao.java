/*
 * Stores ringtone records in the local ringtone table and looks up audio files in the MediaStore
 * by file path. One shared instance holds a RingtoneDbHelper. Each table method opens a database
 * from it, runs inside a transaction, and closes the database in its finally block through
 * closeDatabase, so every call reopens it. Failures are logged and turned into 0, false, null, or
 * an empty or partial list rather than thrown. The table methods are synchronized on the instance,
 * while the MediaStore lookups are not.
 */
package com.selbeto.randtone.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.selbeto.randtone.utils.LogUtils;
import com.selbeto.randtone.utils.RingtoneComparator;

import java.util.ArrayList;
import java.util.Collections;

public class RingtoneDao {
    private static RingtoneDao instance;
    private RingtoneDbHelper dbHelper = null;

    private RingtoneDao(Context context) {
        this.dbHelper = new RingtoneDbHelper(context);
    }

    /**
     * Lazily creates the instance from the first context passed; contexts passed in later calls
     * are ignored.
     */
    public static RingtoneDao getInstance(Context context) {
        if (instance == null)
            instance = new RingtoneDao(context);

        return instance;
    }

    public synchronized int remove(int id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Returns 1 whenever no exception is thrown, even when no row has that id.
            db.execSQL("delete from ringtone where _id=?", new Object[] { Integer.valueOf(id) });
            db.setTransactionSuccessful();
            return 1;
        } catch (Exception e) {
            LogUtils.debug("DBManager", e.getMessage());
            return 0;
        } finally {
            db.endTransaction();
            closeDatabase(db);
        }
    }

    public synchronized int insert(RingtoneInfo ringtone) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", ringtone.getTitle());
            values.put("uri", ringtone.getUri());
            values.put("filepath", ringtone.getPath());
            values.put("ringtone_type", Integer.valueOf(ringtone.getType()));

            // The row id from insert is not checked, so 1 only means that no exception reached the
            // catch.
            db.insert("ringtone", null, values);
            db.setTransactionSuccessful();
            return 1;
        } catch (Exception e) {
            LogUtils.debug("DBManager", e.getMessage());
            return 0;
        } finally {
            db.endTransaction();
            closeDatabase(db);
        }
    }

    public Uri getRingtoneUri(Context ctx, String path) {
        Cursor c = null;
        try {
            // Matches the MediaStore row whose DATA column equals the path exactly; a null cursor
            // makes getCount throw, and the catch turns that into null.
            c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.DATA + "=?", new String[] { path },
                    MediaStore.Audio.Media.TITLE_KEY);
            if (c.getCount() < 1)
                return null;

            c.moveToFirst();
            // getContentUriForPath picks the internal or external audio URI from the path, and the
            // row's _ID is appended to it, so id 42 yields that base URI followed by /42.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri ringtoneUri = Uri.withAppendedPath(uri, c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));

            return ringtoneUri;
        } catch (Exception e) {
            LogUtils.debug("DBManager", e.getMessage());
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public void closeDatabase(SQLiteDatabase db){
        try {
            if (db != null && db.isOpen()) {
                db.close();
                // Clearing the local reference stops the finally block from closing the database a
                // second time; if close threw, the finally block tries it again.
                db = null;
            }
        } catch (Exception e) {
            LogUtils.debug("DBManager", e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    public synchronized boolean isRecorded(int type, String filepath) {
        boolean hasData = false;
        Cursor cursor = null;

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery("select * from ringtone where filepath=? and ringtone_type=?",
                    new String[]{filepath, String.valueOf(type)});
            db.setTransactionSuccessful();

            // Any matching row makes this true; after an exception it stays false.
            hasData = cursor != null && cursor.getCount() > 0;

        }catch (Exception e){
            LogUtils.debug("DBManager", e.getMessage());

        } finally {
            db.endTransaction();
            if(cursor != null)
                cursor.close();

            closeDatabase(db);
        }
        return hasData;
    }

    public FileInfo parseFile(Context context, String path){
        FileInfo fileInfo = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Audio.Media.DATA + "=?", new String[]{ path },
                    MediaStore.Audio.Media.TITLE_KEY);

            if (c.getCount() < 1)
                return null;

            c.moveToFirst();

            // The object exists before the columns are read, so an exception partway through
            // returns it partly filled instead of null.
            fileInfo = new FileInfo();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            String uriStr = Uri.withAppendedPath(uri, c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))).toString();

            fileInfo.setUri(uriStr);
            fileInfo.setName(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)));
            fileInfo.setPath(path);
            fileInfo.setArtist(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)));
            fileInfo.setDuration(c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)));
            fileInfo.setType(FileInfo.FileType.FILE);

        }catch (Exception e){
            LogUtils.debug("DBManager", e.getMessage());

        } finally {
            if (c != null)
                c.close();
        }

        return fileInfo;
    }

    /**
     * Returns the records of one ringtone_type; the list is empty, not null, when none match or
     * the query fails.
     */
    public synchronized ArrayList<RingtoneInfo> getRingtones(int type) {
        ArrayList<RingtoneInfo> infos = new ArrayList<RingtoneInfo>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from ringtone where ringtone_type=? order by name",
                    new String[] { String.valueOf(type) });
            db.setTransactionSuccessful();

            // If reading a row fails, the rows already read are still returned.
            while (cursor.moveToNext()) {
                RingtoneInfo ringtone = new RingtoneInfo();
                ringtone.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                ringtone.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                ringtone.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                ringtone.setPath(cursor.getString(cursor.getColumnIndex("filepath")));
                ringtone.setType(cursor.getInt(cursor.getColumnIndex("ringtone_type")));

                infos.add(ringtone);
            }
        } catch (Exception e) {
            LogUtils.debug("DBManager", e.getMessage());

        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();

            closeDatabase(db);
        }

        int size = infos.size();
        // The RingtoneComparator order replaces the name order from the query.
        Collections.sort(infos, new RingtoneComparator());
        return infos;
    }
}
