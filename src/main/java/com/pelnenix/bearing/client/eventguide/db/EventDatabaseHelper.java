/*
 * Creates one SQLite file per event, named from the event oid, so each event's queued HTTP
 * requests stay apart from every other event's.
 */
package com.pelnenix.bearing.client.eventguide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of one event.
 */
public class EventDatabaseHelper extends SQLiteOpenHelper
{
    public EventDatabaseHelper(Context context, String eventOid)
    {
        super(context, "event_" + eventOid + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // oid is a non-null primary key, so a row without an oid, or with one already stored, is
        // refused.
        db.execSQL("CREATE TABLE http_retry (oid TEXT PRIMARY KEY NOT NULL, url TEXT, method TEXT, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
