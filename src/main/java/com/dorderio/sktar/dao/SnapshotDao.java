/*
 * Keeps one shared instance that loads every row of the "snapshot" table into Snapshot objects and
 * deletes rows by fileName, the table's primary key. It uses the same DBHelper singleton as
 * AroDao.
 */
package com.dorderio.sktar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorderio.sktar.entity.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the "snapshot" table.
 */
public class SnapshotDao {

    private static SnapshotDao instance;

    private final DBHelper helper;

    private SnapshotDao(Context context) {
        helper = DBHelper.getInstance(context);
    }

    /**
     * Synchronized so that a race on first use still makes one instance.
     */
    public static synchronized SnapshotDao getInstance(Context context) {
        if (instance == null) {
            instance = new SnapshotDao(context);
        }
        return instance;
    }

    /**
     * @return every screenshot, the newest first
     */
    public ArrayList<Snapshot> queryAll() {
        ArrayList<Snapshot> snapshotList = new ArrayList<Snapshot>();
        // generateTime is a TEXT column, so "newest first" holds only as far as the stored strings
        // sort in time order.
        Cursor cursor = helper.getReadableDatabase().query("snapshot", null, null, null, null, null,
                                                           "generateTime DESC");
        try {
            while (cursor.moveToNext()) {
                Snapshot snapshot = new Snapshot();
                // A NULL column comes back as "", never null.
                snapshot.fileName = DBHelper.getString(cursor, "fileName");
                snapshot.aroId = DBHelper.getString(cursor, "aroId");
                snapshot.generateTime = DBHelper.getString(cursor, "generateTime");
                snapshotList.add(snapshot);
            }
        } finally {
            cursor.close();
        }
        return snapshotList;
    }

    /**
     * Deletes the rows of the given screenshots, matched by file name.
     */
    public synchronized void delete(List<Snapshot> snapshotList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction: either every listed row is deleted or, if a delete throws, none is. An
        // empty list deletes nothing.
        db.beginTransaction();
        try {
            for (Snapshot snapshot : snapshotList) {
                // fileName is the primary key, so each call removes at most one row.
                db.delete("snapshot", "fileName = ?", new String[] { snapshot.fileName });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
