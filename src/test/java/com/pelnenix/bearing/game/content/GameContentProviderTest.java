/*
 * Drives the game content provider through the application's ContentResolver under Robolectric and
 * checks its results, row-level URIs, change notifications, batch atomicity, getType and error
 * handling. Both the first and second tests insert p1 into player and expect the insert's _id to
 * be 1, so each test relies on empty tables at its start.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest
{
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The name column is left unset; only oid and points matter to these tests.
     */
    private static ContentValues row(String oid, int points)
    {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("points", points);
        return values;
    }

    /**
     * Closes the cursor through try-with-resources after reading its row count.
     */
    private int count(Uri uri)
    {
        try(Cursor cursor = resolver.query(uri, null, null, null, null))
        {
            return cursor.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteNotifyTheRequestUris()
    {
        Uri player = GameContentProvider.getUri("player");
        Uri achievements = GameContentProvider.getUri("achievements");
        // The insert is expected to return the request URI's text followed by 1, the _id of the
        // first row in an empty table.
        assertEquals(Uri.parse(player + "1"), resolver.insert(player, row("p1", 1)));
        resolver.insert(achievements, row("a1", 5));

        ContentValues points = new ContentValues();
        points.put("points", 7);
        // The update goes through the update URI rather than the plain table URI, and the oid
        // selection picks p1.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), points, "oid = ?", new String[]{"p1"}));
        try(Cursor cursor = resolver.query(player, new String[]{"points"}, null, null, null))
        {
            cursor.moveToFirst();
            assertEquals(7, cursor.getInt(0));
            // The cursor is registered on the URI it was queried with.
            assertEquals(player, cursor.getNotificationUri());
        }

        assertEquals(1, resolver.delete(achievements, "oid = ?", new String[]{"a1"}));
        assertEquals(0, count(achievements));

        List<Uri> notified = new ArrayList<>();
        for(ShadowContentResolver.NotifiedUri notifiedUri : shadowOf(resolver).getNotifiedUris())
        {
            notified.add(notifiedUri.uri);
        }
        // Queries send no notifications. The expected order is two inserts, then the update on its
        // update URI, not the plain player URI, then the delete on achievements.
        assertEquals(List.of(player, achievements, GameContentProvider.getUpdateUri("player"), achievements), notified);
    }

    @Test
    public void itemUrisReadUpdateAndDeleteTheirOwnRowOnly()
    {
        Uri player = GameContentProvider.getUri("player");
        // first is the row URI returned by the insert, and it reaches only p1.
        Uri first = resolver.insert(player, row("p1", 1));
        resolver.insert(player, row("p2", 2));
        assertEquals(1, count(first));

        ContentValues points = new ContentValues();
        points.put("points", 9);
        // A row URI needs no selection; it still changes exactly one row.
        assertEquals(1, resolver.update(first, points, null, null));
        assertEquals(1, resolver.delete(first, null, null));
        try(Cursor cursor = resolver.query(player, new String[]{"points"}, null, null, null))
        {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // p2 remains with its 2 points, so neither the update nor the delete touched it.
            assertEquals(2, cursor.getInt(0));
        }
    }

    @Test
    public void bulkInsertCommitsAWholeBatchOrNone()
    {
        Uri categories = GameContentProvider.getUri("categories");
        // A batch of two fresh oids reports 2 inserted rows.
        assertEquals(2, resolver.bulkInsert(categories, new ContentValues[]{row("c1", 1), row("c2", 2)}));
        // c3 is valid, but c1 already exists, so the second batch throws on the UNIQUE oid
        // constraint.
        assertThrows(SQLiteConstraintException.class,
                () -> resolver.bulkInsert(categories, new ContentValues[]{row("c3", 3), row("c1", 4)}));
        // The count stays 2, which shows c3 was rolled back with the failing row rather than kept.
        assertEquals(2, count(categories));
    }

    @Test
    public void typesUnknownUrisAndFailingDeletes()
    {
        // Only update URIs have a type, and it differs between player and player_progress.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));

        // A table name the provider does not know makes the query throw instead of returning an
        // empty cursor.
        assertThrows(IllegalArgumentException.class, () -> count(GameContentProvider.getUri("unknown")));

        // A delete whose SQL fails on an unknown column returns 0 instead of throwing and leaves
        // an entry in the log under the GameContentProvider tag.
        assertEquals(0, resolver.delete(GameContentProvider.getUri("game_info"), "no_such_column = 1", null));
        assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
    }
}
