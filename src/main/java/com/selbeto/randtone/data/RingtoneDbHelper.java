/*
 * Creates and versions the SQLite file ringtone.db, which holds one ringtone table whose columns
 * are the definitions in columns. The create statement is assembled from those definitions. An
 * upgrade from any older version drops the table and builds it again, so stored rows do not
 * survive it.
 */
package com.selbeto.randtone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selbeto.randtone.utils.LogUtils;

public class RingtoneDbHelper extends SQLiteOpenHelper {
    public final String[] columns = {
            "_id integer primary key autoincrement",
            "name text not null",
            "uri text not null",
            "filepath text not null",
            "ringtone_type integer not null default 0"
    };

    public RingtoneDbHelper(Context context) {
        super(context, "ringtone.db", null, 2);
    }

    private String buildDropTableSql(String table) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        stringBuffer.append("DROP TABLE IF EXISTS ").append(table);

        return new String(stringBuffer);
    }

    /**
     * Joins the definitions with commas, so columns yields CREATE TABLE IF NOT EXISTS ringtone
     * (_id integer primary key autoincrement,name text not null,uri text not null,filepath text
     * not null,ringtone_type integer not null default 0).
     */
    private String buildCreateTableSql(String table, String[] params) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        stringBuffer.append("CREATE TABLE IF NOT EXISTS ");
        stringBuffer.append(table);
        stringBuffer.append(" (");

        int size = params.length;
        for (int i = 0; i < size; i++) {
            stringBuffer.append(params[i]);
            if (i < size - 1)
                stringBuffer.append(",");
        }
        stringBuffer.append(")");

        return new String(stringBuffer);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(buildCreateTableSql("ringtone", columns));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.debug("RingtonesSQLiteOpenHelper", e.getMessage());
            // The finally block still ends the transaction, rolling it back, and the rethrow makes
            // opening the database fail.
            throw e;

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(buildDropTableSql("ringtone"));
        onCreate(db);
    }
}
