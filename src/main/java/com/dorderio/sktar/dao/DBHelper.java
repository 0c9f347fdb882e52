package com.dorderio.sktar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderio.sktar.entity.AroInfo;

import java.lang.reflect.Field;

/**
 * The app's database: table "snapshot" for screenshots and table "aro" for viewed contents, one
 * column for each field of Snapshot and AroInfo.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "sktar.db";
    private static final int DB_VERSION = 1;

    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE snapshot (fileName TEXT PRIMARY KEY, aroId TEXT, generateTime TEXT)");
        StringBuilder sb = new StringBuilder("CREATE TABLE aro (aroId TEXT PRIMARY KEY");
        for (Field field : AroInfo.FIELDS) {
            if (!"aroId".equals(field.getName())) {
                sb.append(", ").append(field.getName()).append(" TEXT");
            }
        }
        db.execSQL(sb.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads a column of the cursor's current row; a null value is read as "".
     */
    static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
