/*
 * Subclasses name a table and its oid column, and every query, insert, update and delete runs on
 * that table in the database of the event named by the URI. getDatabase reads the event from the
 * first path segment and keeps one helper per event. getSelection and getSelectionArgs add an oid
 * condition when the URI carries a row oid. Writes that change something notify the request URI,
 * which queries also register on their cursors, so observers of that URI see the change.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.db.EventDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves one table of every event's own database. A URI's first segment names the event; a third
 * segment, a row's oid, limits the operation to that row.
 */
public abstract class EventBasedContentProvider extends ContentProvider
{
    /**
     * Keyed by event oid; entries are added on first use and never removed, and access goes only
     * through the synchronized getDatabase.
     */
    private final Map<String, EventDatabaseHelper> databases = new HashMap<>();

    public static Uri.Builder getUri(String authority, String eventOid, String path)
    {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(eventOid)
                .appendPath(path);
    }

    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor on the exact request URI, so a later notifyChange on that URI marks
        // the cursor's data as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is refused, for
        // example on a missing or duplicate oid; that case yields Uri.EMPTY and sends no
        // notification.
        if(getDatabase(uri).insert(getTableName(), null, values) < 0)
        {
            return Uri.EMPTY;
        }

        notifyChange(uri);
        // The returned row URI is built from the oid value the caller supplied, while the
        // notification goes to the table URI the insert was sent to.
        return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        int rowsDeleted = getDatabase(uri).delete(getTableName(), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        // Nothing is notified when no row matched, so observers are not woken for a no-op.
        if(rowsDeleted > 0)
        {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int rowsAffected = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if(rowsAffected > 0)
        {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    private synchronized SQLiteDatabase getDatabase(Uri uri)
    {
        // Segment 0 is the event oid for every URI built by getUri, with or without a row oid.
        String eventOid = uri.getPathSegments().get(0);
        return databases.computeIfAbsent(eventOid, oid -> new EventDatabaseHelper(getContext(), oid))
                .getWritableDatabase();
    }

    private boolean hasRowOid(Uri uri)
    {
        return uri.getPathSegments().size() > 2;
    }

    private String getSelection(Uri uri, String selection)
    {
        if(!hasRowOid(uri))
        {
            return selection;
        }
        // With selection "method = ?" this gives "(method = ?) AND (oid = ?)", so a caller's
        // selection can only narrow the row URI further. With a null selection only "oid = ?"
        // remains.
        return DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs)
    {
        if(!hasRowOid(uri))
        {
            return selectionArgs;
        }
        // The row oid is appended last, matching the oid placeholder that getSelection puts last;
        // for example ["POST"] becomes ["POST", "r1"].
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    private void notifyChange(@NonNull Uri uri)
    {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
