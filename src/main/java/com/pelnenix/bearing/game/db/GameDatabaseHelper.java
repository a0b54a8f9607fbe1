/*
 * Manages game.db through an anonymous SQLiteOpenHelper. Opening the file for the first time
 * creates one table for each name in TABLES, all with the same columns. Each getWritableDatabase
 * call wraps the helper's database in a new SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens game.db, whose seven game tables share one schema.
 */
public class GameDatabaseHelper
{
    /**
     * onCreate only runs when game.db does not exist yet, so a name added here gets no table in a
     * database that was already created.
     */
    private static final String[] TABLES = {"achievements", "categories", "game_info",
            "rule_actions", "player_progress", "player", "player_actions"};

    private final SQLiteOpenHelper helper;

    public GameDatabaseHelper(Context context)
    {
        helper = new SQLiteOpenHelper(context, "game.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                for(String table : TABLES)
                {
                    // oid is UNIQUE within each table, so inserting an oid that table already
                    // holds fails, while the same oid may appear in two different tables; _id
                    // numbers rows from 1.
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "oid TEXT UNIQUE, name TEXT, points INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase()
    {
        // Each call returns a new holder, but the helper caches its open database, so all holders
        // share one connection.
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }
}
