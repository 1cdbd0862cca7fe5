// Stand-in for the phone's calendar provider (authority com.android.calendar, the tables behind
// android.provider.CalendarContract), which Robolectric lacks; not the real provider. It keeps the
// calendars, events and reminders tables in an in-memory SQLite database, seeds nothing, and does
// real inserts, queries, updates and deletes on the URIs StdCalendar uses. Tests and the README's
// start run register it with
// Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
// the app's manifest never does.
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStub extends ContentProvider {
    private static final int CALENDARS = 0, EVENTS = 1, EVENT_ID = 2, REMINDERS = 3;
    private static final String[] TABLES = { "calendars", "events", "events", "reminders" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
    }

    private SQLiteDatabase db_;

    @Override
    public boolean onCreate() {
        db_ = SQLiteDatabase.create(null);
        db_.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " calendar_displayName TEXT)");
        db_.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                + " eventTimezone TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db_.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    /** An item URI adds "_id=?" to the caller's selection. */
    private static String where(Uri uri, String selection) {
        return match(uri) == EVENT_ID ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return match(uri) == EVENT_ID ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { uri.getLastPathSegment() }) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db_.query(TABLES[match(uri)], projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Columns are stored without checks, unlike the real provider, which rejects an event that
        // lacks calendar_id, dtstart, eventTimezone or an end time.
        return ContentUris.withAppendedId(uri, db_.insertOrThrow(TABLES[match(uri)], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db_.update(TABLES[match(uri)], values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db_.delete(TABLES[match(uri)], where(uri, selection), whereArgs(uri, selectionArgs));
        // Like the real provider, an event's reminders go with it.
        db_.delete("reminders", "event_id NOT IN (SELECT _id FROM events)", null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike the real calendar provider, which names a MIME type for each URI it
        // serves.
        return null;
    }
}
