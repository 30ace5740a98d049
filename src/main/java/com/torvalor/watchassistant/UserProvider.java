/*
 * Exposes a local SQLite database of four tables (moments, their comments, likes and pictures)
 * through a ContentProvider under one authority. A static UriMatcher maps each bare table URI to a
 * code that is also that table's position in TABLE_NAMES, so the methods that read and write route
 * each call by that code. onCreate opens one writable database into mDb, and every later call
 * shares it. DatabaseHelper creates the schema and handles version upgrades. Successful writes
 * send change notifications, and query cursors watch the URI they were asked for.
 */
package com.torvalor.watchassistant;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class UserProvider extends ContentProvider {
    public final static String AUTHORITY = "com.torvalor.providers.userprovider";
    public final  static String DATABASE_NAME = "user.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open. Only a step from
     * 13 to 14 keeps stored data; any other step drops and rebuilds all tables.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * Each code is both the UriMatcher result for a table and that table's index in TABLE_NAMES,
     * so reordering either one breaks routing in delete, insert, query and update.
     */
    public static final int MOMENTS = 0;
    public static final int MOMENTS_COMMENT = 1;
    public static final int MOMENTS_LIKE = 2;
    public static final int MOMENTS_PIC = 3;

    private static final int URI_MATCH_MOMENTS= MOMENTS;
    private static final int URI_MATCH_MOMENTS_COMMENT = MOMENTS_COMMENT;
    private static final int URI_MATCH_MOMENTS_LIKE= MOMENTS_LIKE;
    private static final int URI_MATCH_MOMENTS_PIC= MOMENTS_PIC;

    private SQLiteDatabase mDb;
    private Context mContext;
    private DatabaseHelper mDbHelper;



    /**
     * The order must stay aligned with MOMENTS through MOMENTS_PIC. Each name serves as the table
     * name, the URI path segment and the DROP target in onUpgrade.
     */
    public static final String[] TABLE_NAMES = {"moments", "moments_comment", "moments_like", "moments_pic"};

    public static final Uri CONTENT_MOMENTS_URI = Uri.parse("content://" + UserProvider.AUTHORITY + "/" + TABLE_NAMES[URI_MATCH_MOMENTS]);
    public static final Uri CONTENT_MOMENTS_COMMENT_URI = Uri.parse("content://" + UserProvider.AUTHORITY + "/" + TABLE_NAMES[URI_MATCH_MOMENTS_COMMENT]);
    public static final Uri CONTENT_MOMENTS_LIKE_URI = Uri.parse("content://" + UserProvider.AUTHORITY + "/" + TABLE_NAMES[URI_MATCH_MOMENTS_LIKE]);
    public static final Uri CONTENT_MOMENTS_PIC_URI = Uri.parse("content://" + UserProvider.AUTHORITY + "/" + TABLE_NAMES[URI_MATCH_MOMENTS_PIC]);

    /**
     * Filled in by the static block below; it returns UriMatcher.NO_MATCH (-1) for any URI that
     * was not registered.
     */
    private static final UriMatcher sUriMatcher;

    public static final String MOMENTS_CREATE_TABLE = " CREATE TABLE " + TABLE_NAMES[MOMENTS] + " (" +
            " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " ff_user_id BIGINT, " +
            " moments_id BIGINT, " +
            " text_content TEXT, " +
            " create_time BIGINT, " +
            " nick_name BIGINT, " +
            " comment_count BIGINT, " +
            " like_count BIGINT, " +
            " liked BIGINT, " +
            " header_image_url TEXT, " +
            " level_up BIGINT " +
            " );";
    public static final String MOMENTS_COMMENT_CREATE_TABLE = " CREATE TABLE " + TABLE_NAMES[MOMENTS_COMMENT] + " (" +
            " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " from_nickname TEXT, " +
            " to_nickname TEXT, " +
            " text_comment TEXT, " +
            " create_time BIGINT, " +
            " from_userid BIGINT, " +
            " to_userid BIGINT, " +
            " comment_id BIGINT, " +
            " from_headerurl TEXT, " +
            " to_headerurl TEXT, " +
            " moment_id BIGINT" +
            ");";
    public static final String MOMENTS_LIKE_CREATE_TABLE = " CREATE TABLE " + TABLE_NAMES[MOMENTS_LIKE] + " (" +
            " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " moments_id BIGINT, " +
            " ff_user_id BIGINT, " +
            " create_tiem BIGINT" +
            ");";
    public static final String MOMENTS_PIC_CREATE_TABLE = " CREATE TABLE " + TABLE_NAMES[MOMENTS_PIC] + " (" +
            " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " moments_id BIGINT, " +
            " pic_url TEXT, " +
            " pic_id BIGINT, " +
            " pic_index BIGINT" +
            ");";
    static{
        // Only the four exact table paths are registered. A URI that carries a row id, such as the
        // one insert returns, matches nothing and makes each of the four methods throw
        // IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS], URI_MATCH_MOMENTS);
        sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS_COMMENT], URI_MATCH_MOMENTS_COMMENT);
        sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS_LIKE],URI_MATCH_MOMENTS_LIKE);
        sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS_PIC], URI_MATCH_MOMENTS_PIC);
    }

    /**
     * Column name constants for the moments table; the strings must match MOMENTS_CREATE_TABLE.
     */
    public static class ColumnsMoments {
        public static final String _ID = "_id";
        public static final String FF_USER_ID = "ff_user_id";
        public static final String MOMENTS_ID = "moments_id";
        public static final String TEXT_CONTENT = "text_content";
        public static final String CREATE_TIME = "create_time";
        public static final String NICK_NAME = "nick_name";
        public static final String COMMENT_COUNT = "comment_count";
        public static final String LIKE_COUNT = "like_count";
        public static final String LIKED = "liked";
        public static final String HEADER_IMAGE_URL = "header_image_url";
        public static final String LEVEL_UP = "level_up";
    }

    /**
     * Column names for moments_comment; CTREATE_TIME and TO_URSERID map to create_time and
     * to_userid.
     */
    public static class ColumnMometsComment {
        public static final String _ID = "_id";
        public static final String FROM_NICKNAME = "from_nickname";
        public static final String TO_NICKNAME = "to_nickname";
        public static final String TEXT_COMMENT = "text_comment";
        public static final String CTREATE_TIME = "create_time";
        public static final String FROM_USERID = "from_userid";
        public static final String TO_URSERID = "to_userid";
        public static final String COMMENT_ID = "comment_id";
        public static final String FROM_HEADERURL = "from_headerurl";
        public static final String TO_HEADERURL = "to_headerurl";
        public static final String MOMENT_ID = "moment_id";
    }

    public static class ColumnMomentsLike {
        public static final String _ID = "_id";
        public static final String FF_USER_ID = "ff_user_id";
        public static final String MOMENTS_ID = "moments_id";
        /**
         * Matches the create_tiem column exactly as MOMENTS_LIKE_CREATE_TABLE declares it, so the
         * two must change together.
         */
        public static final String CREATE_TIME = "create_tiem";
    }

    /**
     * PIC_ID was added to existing databases by the 13 to 14 upgrade, with a default of 0.
     */
    public static class ColumnMomentsPic {
        public static final String _ID = "_id";
        public static final String PIC_URL = "pic_url";
        public static final String MOMENTS_ID = "moments_id";
        public static final String PIC_ID = "pic_id";
        public static final String PIC_INDEX = "pic_index";
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // All four table codes share one branch, because the matched code is also the TABLE_NAMES
        // index.
        int index = sUriMatcher.match(uri);
        switch (index){
            case URI_MATCH_MOMENTS:
            case URI_MATCH_MOMENTS_LIKE:
            case URI_MATCH_MOMENTS_COMMENT:
            case URI_MATCH_MOMENTS_PIC:
                // selection and selectionArgs go straight to SQLite, so a null selection removes
                // every row of the table.
                count = mDb.delete(TABLE_NAMES[index], selection, selectionArgs);
                // Observers are told only when rows were removed; a selection that matches nothing
                // gives count 0 and stays silent.
                if (count > 0)
                    mContext.getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int index = sUriMatcher.match(uri);
        // -1 is what SQLiteDatabase.insert returns on failure, so the check below treats an
        // unchanged value as an error.
        long rowId = -1;

        switch (index) {
            case URI_MATCH_MOMENTS: {
                rowId = mDb.insert(TABLE_NAMES[URI_MATCH_MOMENTS], null, values);
                break;
            }
            case URI_MATCH_MOMENTS_COMMENT: {
                rowId = mDb.insert(TABLE_NAMES[URI_MATCH_MOMENTS_COMMENT], null, values);
                break;

            }
            case URI_MATCH_MOMENTS_LIKE:
                rowId = mDb.insert(TABLE_NAMES[URI_MATCH_MOMENTS_LIKE], null, values);
                break;
            case URI_MATCH_MOMENTS_PIC:
                rowId = mDb.insert(TABLE_NAMES[URI_MATCH_MOMENTS_PIC], null, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // AUTOINCREMENT ids start at 1, so any positive id is a stored row. For id 5 on the
        // moments URI, the result is that URI with /5 appended, and observers of that row URI are
        // notified.
        if (rowId > 0) {
            Uri result = ContentUris.withAppendedId(uri, rowId);
            mContext.getContentResolver().notifyChange(result, null);
            return result;
        } else {
            // A failed insert is raised as android.database.SQLException rather than returned as
            // null.
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDbHelper = new DatabaseHelper(mContext);
        // Opening here runs DatabaseHelper.onCreate or onUpgrade when needed, so schema work
        // finishes before any query or write uses mDb.
        mDb = mDbHelper.getWritableDatabase();
        // Write-ahead logging lets readers run in parallel with a writer on the shared database.
        mDb.enableWriteAheadLogging();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int index = sUriMatcher.match(uri);
        Cursor cursor;
        // The builder only receives a table name. Projection, selection and sort order pass
        // through unchanged, with no grouping or having.
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();


        switch (index) {
            case URI_MATCH_MOMENTS:
                qBuilder.setTables(TABLE_NAMES[URI_MATCH_MOMENTS]);
                break;
            case URI_MATCH_MOMENTS_COMMENT:
                qBuilder.setTables(TABLE_NAMES[URI_MATCH_MOMENTS_COMMENT]);
                break;
            case URI_MATCH_MOMENTS_LIKE:
                qBuilder.setTables(TABLE_NAMES[URI_MATCH_MOMENTS_LIKE]);
                break;
            case URI_MATCH_MOMENTS_PIC:
                qBuilder.setTables(TABLE_NAMES[URI_MATCH_MOMENTS_PIC]);
                break;
            case UriMatcher.NO_MATCH:
            default:
                throw new IllegalArgumentException("Unknown URL");
        }

        cursor = qBuilder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI ties the cursor to the change notifications that update and
        // delete send for that same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int index = sUriMatcher.match(uri);

        switch (index) {
            case URI_MATCH_MOMENTS:
            case URI_MATCH_MOMENTS_LIKE:
            case URI_MATCH_MOMENTS_COMMENT:
            case URI_MATCH_MOMENTS_PIC:
                // Updates every matching row in the indexed table; a null selection updates the
                // whole table.
                count = mDb.update(TABLE_NAMES[index], values, selection, selectionArgs);
                // As in delete, notification happens only when at least one row changed.
                if (count > 0) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * Opens user.db at DATABASE_VERSION; SQLiteOpenHelper chooses whether onCreate or onUpgrade
     * runs when the database is first opened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            Log.d(UserProvider.class.getSimpleName(), "---create user database---");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(UserProvider.class.getSimpleName(), "################## database Create!!!!");

            // Creates the four tables in TABLE_NAMES order; onUpgrade reuses this method to
            // rebuild after dropping.
            db.execSQL(MOMENTS_CREATE_TABLE);
            db.execSQL(MOMENTS_COMMENT_CREATE_TABLE);
            db.execSQL(MOMENTS_LIKE_CREATE_TABLE);
            db.execSQL(MOMENTS_PIC_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade path not handled below drops and recreates all tables.
            boolean needReinitializeDatabase = true;
            Log.d(UserProvider.class.getSimpleName(), "################## database onUpgrade oldVersion-!!!!" + oldVersion + " newVersion" + newVersion);

            // Only this exact step keeps data. pic_id is added to moments_pic with default 0, so
            // old rows get a value.
            if (oldVersion == 13 && newVersion == 14) {
                db.execSQL("ALTER TABLE " + TABLE_NAMES[MOMENTS_PIC] + " ADD column " + ColumnMomentsPic.PIC_ID + " BIGINT default 0");
                needReinitializeDatabase = false;
            }

            // Moving from 14 to 15 deliberately takes the rebuild path, which discards all stored
            // rows.
            if (oldVersion == 14 && newVersion == 15) {
                needReinitializeDatabase = true;
            }

            // Drops use IF EXISTS, so a database missing some tables still rebuilds. For example,
            // upgrading from 13 to 15 in one step matches neither branch and is rebuilt.
            if (needReinitializeDatabase) {
                for(int i = 0; i < TABLE_NAMES.length; i++) {
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAMES[i]);
                }
                onCreate(db);
            }
        }
    }

}
