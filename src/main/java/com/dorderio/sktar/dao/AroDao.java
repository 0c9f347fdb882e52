/*
 * Keeps one shared instance that maps rows of the "aro" table to AroInfo objects and back by
 * reflection over AroInfo.FIELDS, one column per String field. Every read goes through the private
 * query, and every write matches rows by aroId, the table's primary key.
 */
package com.dorderio.sktar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorderio.sktar.entity.AroInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the "aro" table.
 */
public class AroDao {

    private static AroDao instance;

    private final DBHelper helper;

    private AroDao(Context context) {
        helper = DBHelper.getInstance(context);
    }

    /**
     * Synchronized so that threads racing on first use still get one instance; the context matters
     * only on that first call.
     */
    public static synchronized AroDao getInstance(Context context) {
        if (instance == null) {
            instance = new AroDao(context);
        }
        return instance;
    }

    /**
     * @return every stored content, the last played first
     */
    public ArrayList<AroInfo> queryAll() {
        return query(null, null);
    }

    /**
     * @return the contents whose history is kept (isSaveHistory "1")
     */
    public ArrayList<AroInfo> queryHistoryIsSave() {
        return query("isSaveHistory = ?", new String[] { "1" });
    }

    /**
     * @return the contents whose history is not kept (isSaveHistory "0")
     */
    public ArrayList<AroInfo> queryHistoryNotSave() {
        return query("isSaveHistory = ?", new String[] { "0" });
    }

    /**
     * Writes every field of the content onto the row with its aroId.
     */
    public synchronized void update(AroInfo aroInfo) {
        ContentValues values = new ContentValues();
        // A null field is written as SQL NULL, and aroId is written too, with the same value it
        // matches on.
        for (Field field : AroInfo.FIELDS) {
            values.put(field.getName(), aroInfo.get(field));
        }
        // Only an existing row changes: when no row has this aroId, nothing is written and no row
        // is added.
        helper.getWritableDatabase().update("aro", values, "aroId = ?", new String[] { aroInfo.aroId });
    }

    /**
     * Deletes the rows of the given contents, matched by aroId.
     */
    public synchronized void delete(List<AroInfo> aroInfoList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All deletes commit together: if one throws, endTransaction runs without success and all
        // are rolled back. An empty list commits nothing.
        db.beginTransaction();
        try {
            for (AroInfo aroInfo : aroInfoList) {
                db.delete("aro", "aroId = ?", new String[] { aroInfo.aroId });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ArrayList<AroInfo> query(String selection, String[] selectionArgs) {
        ArrayList<AroInfo> aroList = new ArrayList<AroInfo>();
        // lastPlayTime is a TEXT column, so rows sort by string comparison, not by parsed time.
        Cursor cursor = helper.getReadableDatabase().query("aro", null, selection, selectionArgs, null, null,
                                                           "lastPlayTime DESC");
        try {
            while (cursor.moveToNext()) {
                AroInfo aroInfo = new AroInfo();
                for (Field field : AroInfo.FIELDS) {
                    // DBHelper.getString turns NULL into "", so a loaded AroInfo has no null
                    // String field.
                    aroInfo.set(field, DBHelper.getString(cursor, field.getName()));
                }
                aroList.add(aroInfo);
            }
        } finally {
            cursor.close();
        }
        return aroList;
    }
}
