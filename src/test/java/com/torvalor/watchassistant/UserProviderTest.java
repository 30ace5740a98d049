/*
 * Robolectric tests that drive UserProvider through the application's ContentResolver. They cover
 * insert and query round trips on four tables, update and delete counts with the change
 * notifications that the shadow resolver records, refusal of an unrecognised URI, an insert SQLite
 * rejects, and the upgrade of a hand-built version 14 database file. Small helpers build
 * ContentValues, read one column into strings and list notified URIs, and the tests assert on
 * those results. The row id 1 checks rely on each test starting with empty tables.
 */
package com.torvalor.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Reaches UserProvider as the app does: through the application's ContentResolver, which finds
 * it by the authority that AndroidManifest.xml registers.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating key and value arguments, so it needs an even count. Each value is stored
     * as its String.valueOf text, so values(LIKED, 1) puts "1".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Returns one column of every matched row as strings, in cursor order. The try block closes
     * the cursor, and the method expects query to return a non-null cursor.
     */
    private List<String> column(Uri uri, String column, String selection, String[] args, String sortOrder) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, sortOrder)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    /**
     * Lists the URIs passed to notifyChange, in call order. Tests take its size before an
     * operation and compare afterwards to count the new notifications.
     */
    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(resolver).getNotifiedUris()) {
            uris.add(notified.uri);
        }
        return uris;
    }

    /**
     * Adds one moment per id, in argument order, with text "text <id>" so that rows can be told
     * apart. For example, ids 1, 2, 2 give three rows, two of which match user 2.
     */
    private void insertMoments(long... userIds) {
        for (long userId : userIds) {
            resolver.insert(UserProvider.CONTENT_MOMENTS_URI, values(
                    UserProvider.ColumnsMoments.FF_USER_ID, userId,
                    UserProvider.ColumnsMoments.TEXT_CONTENT, "text " + userId));
        }
    }

    @Test
    public void insertIntoEachTableReturnsRowUriAndQueryGivesItBack() {
        Uri[] uris = {UserProvider.CONTENT_MOMENTS_URI, UserProvider.CONTENT_MOMENTS_COMMENT_URI,
                UserProvider.CONTENT_MOMENTS_LIKE_URI, UserProvider.CONTENT_MOMENTS_PIC_URI};
        String[] columns = {UserProvider.ColumnsMoments.TEXT_CONTENT, UserProvider.ColumnMometsComment.TEXT_COMMENT,
                UserProvider.ColumnMomentsLike.CREATE_TIME, UserProvider.ColumnMomentsPic.PIC_URL};
        for (int i = 0; i < uris.length; i++) {
            Uri row = resolver.insert(uris[i], values(columns[i], "value" + i));
            // The first insert into each empty table returns that table's URI with row id 1
            // appended.
            assertEquals(ContentUris.withAppendedId(uris[i], 1), row);
            assertEquals(List.of("value" + i), column(uris[i], columns[i], null, null, null));
        }

        // The moment inserted in the loop above has no user id, so NULL > 6 excludes it. Ids 7, 5
        // and 9 filtered on > 6 leave 7 and 9, and DESC order reads "text 9" then "text 7".
        insertMoments(7, 5, 9);
        assertEquals(List.of("text 9", "text 7"), column(UserProvider.CONTENT_MOMENTS_URI,
                UserProvider.ColumnsMoments.TEXT_CONTENT, UserProvider.ColumnsMoments.FF_USER_ID + " > ?",
                new String[]{"6"}, UserProvider.ColumnsMoments.FF_USER_ID + " DESC"));
    }

    @Test
    public void updateCountsMatchedRowsAndNotifiesOnlyOnChange() {
        insertMoments(1, 2, 2);
        int before = notified().size();

        ContentValues liked = values(UserProvider.ColumnsMoments.LIKED, 1);
        // No row has user id 3, so zero rows change. The notification count stays at its earlier
        // value.
        assertEquals(0, resolver.update(UserProvider.CONTENT_MOMENTS_URI, liked,
                UserProvider.ColumnsMoments.FF_USER_ID + " = ?", new String[]{"3"}));
        assertEquals(before, notified().size());

        assertEquals(2, resolver.update(UserProvider.CONTENT_MOMENTS_URI, liked,
                UserProvider.ColumnsMoments.FF_USER_ID + " = ?", new String[]{"2"}));
        // ifnull turns the unset LIKED of the user 1 row into 0. Ordering by _id keeps insertion
        // order, giving "0", "1", "1".
        assertEquals(List.of("0", "1", "1"), column(UserProvider.CONTENT_MOMENTS_URI,
                "ifnull(" + UserProvider.ColumnsMoments.LIKED + ", 0)", null, null, UserProvider.ColumnsMoments._ID));
        // Exactly one new notification is expected, and it names the table URI rather than a row
        // URI.
        assertEquals(before + 1, notified().size());
        assertEquals(UserProvider.CONTENT_MOMENTS_URI, notified().get(before));
    }

    @Test
    public void deleteCountsMatchedRowsAndNotifiesOnlyOnChange() {
        insertMoments(1, 2, 2);
        int before = notified().size();

        // As with update, a delete that matches nothing returns 0 and sends no notification.
        assertEquals(0, resolver.delete(UserProvider.CONTENT_MOMENTS_URI,
                UserProvider.ColumnsMoments.FF_USER_ID + " = ?", new String[]{"3"}));
        assertEquals(before, notified().size());

        assertEquals(2, resolver.delete(UserProvider.CONTENT_MOMENTS_URI,
                UserProvider.ColumnsMoments.FF_USER_ID + " = ?", new String[]{"2"}));
        assertEquals(List.of("1"), column(UserProvider.CONTENT_MOMENTS_URI,
                UserProvider.ColumnsMoments.FF_USER_ID, null, null, null));
        assertEquals(before + 1, notified().size());
        assertEquals(UserProvider.CONTENT_MOMENTS_URI, notified().get(before));
    }

    @Test
    public void unknownUriIsRefusedByEveryOperation() {
        // Uses the provider's authority with a path its matcher does not recognise. Every one of
        // the four operations must throw rather than reach a table.
        Uri unknown = Uri.parse("content://" + UserProvider.AUTHORITY + "/moment");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values("a", 1)));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values("a", 1), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void insertThatSqliteRefusesThrowsAndAddsNoRow() {
        // SQLite rejects the unknown column. The exception reaches the caller, and the empty query
        // result shows that no row was added.
        assertThrows(SQLException.class,
                () -> resolver.insert(UserProvider.CONTENT_MOMENTS_URI, values("no_such_column", 1)));
        assertEquals(List.of(), column(UserProvider.CONTENT_MOMENTS_URI,
                UserProvider.ColumnsMoments._ID, null, null, null));
    }

    @Test
    public void version14DatabaseIsRebuiltAtVersion15() {
        // Writes a version 14 file at the provider's database path before the provider opens it.
        // The old tables have only some of the columns and hold one moment row.
        File path = RuntimeEnvironment.getApplication().getDatabasePath(UserProvider.DATABASE_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE moments (_id INTEGER PRIMARY KEY AUTOINCREMENT, ff_user_id BIGINT)");
        old.execSQL("CREATE TABLE moments_pic (_id INTEGER PRIMARY KEY AUTOINCREMENT, pic_url TEXT)");
        old.execSQL("INSERT INTO moments (ff_user_id) VALUES (42)");
        old.setVersion(14);
        old.close();

        // This first query opens the database and triggers the upgrade. The empty result shows the
        // old row was dropped along with the old tables.
        assertEquals(List.of(), column(UserProvider.CONTENT_MOMENTS_URI,
                UserProvider.ColumnsMoments._ID, null, null, null));
        // PIC_ID is not a column of the old moments_pic table, so a successful insert and
        // read-back proves the table was rebuilt.
        resolver.insert(UserProvider.CONTENT_MOMENTS_PIC_URI, values(UserProvider.ColumnMomentsPic.PIC_ID, 3));
        assertEquals(List.of("3"), column(UserProvider.CONTENT_MOMENTS_PIC_URI,
                UserProvider.ColumnMomentsPic.PIC_ID, null, null, null));
        // Reopens the file read-only to check that the stored schema version is now 15.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(15, upgraded.getVersion());
        upgraded.close();
    }
}
