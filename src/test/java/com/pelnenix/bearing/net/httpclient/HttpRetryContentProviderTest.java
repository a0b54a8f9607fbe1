/*
 * Exercises the HTTP retry content provider through the ContentResolver: each event keeps separate
 * rows, a URI ending in a row oid limits reads, updates and deletes to that row, and refused
 * inserts return Uri.EMPTY. Rows are built with oid, url and method only, and readColumn turns a
 * query into one space-separated string for compact assertions.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest
{
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The url is made from the oid, so each row's url is distinct; body is left unset.
     */
    private static ContentValues retry(String oid, String method)
    {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("url", "http://localhost/" + oid);
        values.put("method", method);
        return values;
    }

    /**
     * Rows are ordered by oid, so r1 comes before r2; no rows give an empty string.
     */
    private String readColumn(Uri uri, String column)
    {
        StringBuilder values = new StringBuilder();
        try(Cursor cursor = resolver.query(uri, new String[]{column}, null, null, "oid"))
        {
            while(cursor.moveToNext())
            {
                values.append(cursor.getString(0)).append(' ');
            }
        }
        return values.toString().trim();
    }

    @Test
    public void eachEventKeepsItsOwnRows()
    {
        // event1 and event2 map to separate database files, so each query below sees only its own
        // event's row.
        resolver.insert(HttpRetryContentProvider.getUri("event1").build(), retry("r1", "GET"));
        resolver.insert(HttpRetryContentProvider.getUri("event2").build(), retry("r2", "GET"));

        assertEquals("r1", readColumn(HttpRetryContentProvider.getUri("event1").build(), "oid"));
        assertEquals("r2", readColumn(HttpRetryContentProvider.getUri("event2").build(), "oid"));
    }

    @Test
    public void anOidUriReadsUpdatesAndDeletesThatRowAlone()
    {
        Uri table = HttpRetryContentProvider.getUri("event1").build();
        Uri row = resolver.insert(table, retry("r1", "GET"));
        // The returned URI is the table URI with the oid r1 appended as a path segment.
        assertEquals(HttpRetryContentProvider.getUri("event1").appendPath("r1").build(), row);
        resolver.insert(table, retry("r2", "GET"));

        ContentValues post = new ContentValues();
        post.put("method", "POST");
        assertEquals(1, resolver.update(row, post, null, null));
        assertEquals("POST", readColumn(row, "method"));
        // "POST GET" is r1 then r2 by oid, so only r1 changed.
        assertEquals("POST GET", readColumn(table, "method"));

        // The row URI adds oid = r1 to the caller's selection. r1 now has POST, so method = GET
        // matches nothing and 0 rows are deleted, while the POST selection below removes r1.
        assertEquals(0, resolver.delete(row, "method = ?", new String[]{"GET"}));
        assertEquals(1, resolver.delete(row, "method = ?", new String[]{"POST"}));
        assertEquals("r2", readColumn(table, "oid"));
    }

    @Test
    public void anInsertWithoutAFreeOidGivesAnEmptyUri()
    {
        Uri table = HttpRetryContentProvider.getUri("event1").build();
        ContentValues noOid = retry("r1", "GET");
        noOid.remove("oid");
        // Without an oid the non-null primary key refuses the row, and the provider answers
        // Uri.EMPTY.
        assertEquals(Uri.EMPTY, resolver.insert(table, noOid));

        resolver.insert(table, retry("r1", "GET"));
        // A second insert with oid r1 breaks the primary key and gets Uri.EMPTY too, even with a
        // different method.
        assertEquals(Uri.EMPTY, resolver.insert(table, retry("r1", "PUT")));
    }
}
