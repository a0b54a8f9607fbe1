/*
 * Exposes seven game tables (achievements, categories, game info, rule actions, player progress,
 * player, player actions) through a content provider, mapping each URI to a table name with one
 * static UriMatcher. Every CRUD method first resolves the table through getTableName, which throws
 * on unknown URIs. For item URIs ending in a numeric _id, the method then ANDs an "_id = ?" clause
 * onto the caller's selection. All methods share the static database helper created in onCreate,
 * so onCreate must run before any call. Successful writes call notifyChange on the request URI,
 * and query registers that same URI on its cursor so observers refresh.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider
{
    /**
     * Static, so every provider instance shares the helper assigned in onCreate; it is null until
     * then, and any CRUD call made earlier would throw a NullPointerException.
     */
    private static GameDatabaseHelper database;
    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * URIs are matched only under this authority; a URI with any other authority matches no
     * pattern, and getTableName rejects it.
     */
    private static final String AUTHORITY = "com.pelnenix.appoLcVMU3Wrz.game.provider";

    /**
     * Collection codes (1xx), item codes (2xx) and update codes (3xx) are kept in separate ranges
     * because isItemUri tests only the 200–206 span.
     */
    private static final int ACHIEVEMENTS = 100;
    private static final int CATEGORIES = 101;
    private static final int GAME_INFO = 102;
    private static final int RULE_ACTIONS = 103;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER = 105;
    private static final int PLAYER_ACTIONS = 106;

    private static final int ACHIEVEMENTS_ID = 200;
    private static final int CATEGORIES_ID = 201;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTIONS_ID = 203;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYER_ID = 205;
    private static final int PLAYER_ACTIONS_ID = 206;

    /**
     * Update codes map to the same table names as their collection codes in getTableName but sit
     * outside the item range, so they never get an _id clause; getType is the only place that
     * tells them apart.
     */
    private static final int UPDATE_PLAYER_PROGRESS = 304;
    private static final int UPDATE_PLAYER = 305;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table gets a collection pattern and a "#" item pattern that matches one numeric
        // segment, e.g. game/achievements/42 gives ACHIEVEMENTS_ID; only player_progress and
        // player also get an update pattern under game/update/.
        uriMatcher.addURI(AUTHORITY,
                getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("achievements"), ACHIEVEMENTS_ID);

        uriMatcher.addURI(AUTHORITY,
                getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("categories"), CATEGORIES_ID);

        uriMatcher.addURI(AUTHORITY,
                getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("game_info"), GAME_INFO_ID);

        uriMatcher.addURI(AUTHORITY,
                getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("rule_actions"), RULE_ACTIONS_ID);

        uriMatcher.addURI(AUTHORITY,
                getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI(AUTHORITY,
                getUpdateBasePath("player_progress"), UPDATE_PLAYER_PROGRESS);

        uriMatcher.addURI(AUTHORITY,
                getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(AUTHORITY,
                getUpdateBasePath("player"), UPDATE_PLAYER);

        uriMatcher.addURI(AUTHORITY,
                getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY,
                getItemBasePath("player_actions"), PLAYER_ACTIONS_ID);
    }

    private static String getBasePath(String tableName)
    {
        return "game/" + tableName + "/";
    }

    private static String getItemBasePath(String tableName)
    {
        return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName)
    {
        return "game/update/" + tableName + "/";
    }

    public static Uri getUri(String tableName)
    {
        String uri = ContentResolver.SCHEME_CONTENT + "://" +
                AUTHORITY + '/' +
                GameContentProvider.getBasePath(tableName);

        return Uri.parse(uri);
    }

    /**
     * Returns the game/update/ variant, which resolves to the same table as getUri but gets a
     * distinct type string from getType.
     */
    public static Uri getUpdateUri(String tableName)
    {
        String uri = ContentResolver.SCHEME_CONTENT + "://" +
                AUTHORITY + '/' +
                GameContentProvider.getUpdateBasePath(tableName);
        return Uri.parse(uri);
    }

    @Override
    public boolean onCreate()
    {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        String table = getTableName(uri);
        // For an item URI the last path segment is bound as an argument rather than concatenated
        // into the SQL, and the caller's own selection and args stay in front of it.
        if(isItemUri(uri))
        {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        SQLiteDatabaseHolder db = database.getWritableDatabase();

        Cursor cursor = db.query(
                table,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        if(cursor != null)
        {
            ContentResolver resolver = getContentResolver();
            if(resolver != null)
            {
                // Ties the cursor to the request URI, so a later notifyChange on that URI from
                // insert, update, delete or bulkInsert tells holders of the cursor to requery.
                cursor.setNotificationUri(resolver, uri);
            }
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        // Only the two update URIs get a type string; collection, item and unmatched URIs all
        // return null.
        switch(uriMatcher.match(uri))
        {
            case UPDATE_PLAYER_PROGRESS:
                return "playerProgressUpdateType";
            case UPDATE_PLAYER:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        // Item and update URIs resolve to the same table as the collection URI, so the row lands
        // in that table whatever form the URI takes.
        String table = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();

        long insertId = db.insert(table, null, values);

        Uri newUri = Uri.EMPTY;

        // A negative id means the insert failed; the caller then gets Uri.EMPTY and no
        // notification is sent. For a new row 7 in player, the result is the player collection URI
        // with 7 appended.
        if(insertId >= 0)
        {
            newUri = ContentUris.withAppendedId(getUri(table), insertId);
            notifyChange(uri);
        }

        return newUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        String table = getTableName(uri);
        if(isItemUri(uri))
        {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        SQLiteDatabaseHolder db = database.getWritableDatabase();

        int rowsDeleted;

        // Exceptions from the delete are logged and counted as zero rows, so the caller sees 0 and
        // no notification fires; update has no such catch, so its exceptions reach the caller.
        try
        {
            rowsDeleted = db.delete(table, selection, selectionArgs);
        }
        catch(Exception e)
        {
            CCLogger.error(TAG, e.getMessage());
            rowsDeleted = 0;
        }

        if(rowsDeleted > 0)
        {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        String table = getTableName(uri);
        if(isItemUri(uri))
        {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        SQLiteDatabaseHolder db = database.getWritableDatabase();

        int rowsAffected = db.update(table, values, selection, selectionArgs);

        if(rowsAffected > 0)
        {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values)
    {
        int numInserted = 0;
        String table = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // All rows go in one transaction. If insertOrThrow throws, setTransactionSuccessful is
        // skipped, endTransaction in finally still runs without the success mark, and the
        // exception reaches the caller.
        db.beginTransaction();
        try
        {
            for(ContentValues cv : values)
            {
                long newID = db.insertOrThrow(table, null, cv);

                if(newID < 0)
                {
                    break;
                }

                ++numInserted;
            }
            if(numInserted >= 0)
            {
                db.setTransactionSuccessful();
                // One notification covers the whole batch instead of one per row.
                notifyChange(uri);
            }
        }
        finally
        {
            db.endTransaction();
        }
        return numInserted;
    }

    /**
     * Collection, item and update codes of one table all map to the same name. A URI that matches
     * no pattern, such as one with another authority or a non-numeric id, throws
     * IllegalArgumentException. Every CRUD method calls this before opening the database.
     */
    private String getTableName(Uri uri)
    {
        int matchedUri = uriMatcher.match(uri);
        String tableName;

        switch(matchedUri)
        {
            case ACHIEVEMENTS:
            case ACHIEVEMENTS_ID:
                tableName = "achievements";
                break;
            case CATEGORIES:
            case CATEGORIES_ID:
                tableName = "categories";
                break;
            case GAME_INFO:
            case GAME_INFO_ID:
                tableName = "game_info";
                break;
            case RULE_ACTIONS:
            case RULE_ACTIONS_ID:
                tableName = "rule_actions";
                break;
            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ID:
            case UPDATE_PLAYER_PROGRESS:
                tableName = "player_progress";
                break;
            case PLAYER:
            case PLAYER_ID:
            case UPDATE_PLAYER:
                tableName = "player";
                break;
            case PLAYER_ACTIONS:
            case PLAYER_ACTIONS_ID:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return tableName;
    }

    /**
     * Item URIs end with the row's _id, which query, update and delete add to the selection.
     */
    private static boolean isItemUri(Uri uri)
    {
        int matchedUri = uriMatcher.match(uri);
        // Item codes 200–206 are contiguous, so a single range check covers all seven; e.g. PLAYER
        // (105) and UPDATE_PLAYER (305) both fall outside it.
        return matchedUri >= ACHIEVEMENTS_ID && matchedUri <= PLAYER_ACTIONS_ID;
    }

    @Nullable
    private ContentResolver getContentResolver()
    {
        // getContext may return null; callers then get a null resolver and skip cursor
        // registration or change notification.
        if(getContext() == null)
        {
            return null;
        }

        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri)
    {
        ContentResolver resolver = getContentResolver();
        if(resolver != null)
        {
            try
            {
                resolver.notifyChange(uri, null);
            }
            catch(ConcurrentModificationException ignore)
            {
                // Ignored; the change notification is best effort
            }
        }
    }
}
