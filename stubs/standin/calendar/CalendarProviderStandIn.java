// Stand-in for the device's calendar provider (content://com.android.calendar): keeps the rows of
// each table (calendars, events, ...) in memory. Tests register it with
// Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps rows in memory per table, named by the first path segment; query ignores sortOrder, unlike
 * the device provider, which sorts by it.
 */
public class CalendarProviderStandIn extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://com.android.calendar/<table>: the new row gets _id = row count, its URI is returned. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
        ContentValues row = new ContentValues(values);
        row.put("_id", (long) rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /**
     * content://com.android.calendar/<table>[/<id>]; selection is null or "column = value" or
     * "column = ?" (the value from selectionArgs). Without a projection every column is returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<ContentValues> found = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues row : tables.getOrDefault(path.get(0), new ArrayList<>())) {
            if (path.size() > 1 && !path.get(1).equals(row.getAsString("_id"))) {
                continue;
            }
            if (selection != null) {
                String[] clause = selection.split("=");
                String value = clause[1].trim();
                if (!("?".equals(value) ? selectionArgs[0] : value).equals(row.getAsString(clause[0].trim()))) {
                    continue;
                }
            }
            found.add(row);
            columns.addAll(row.keySet());
        }
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names);
        for (ContentValues row : found) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and returns 0, unlike the device provider, which deletes matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike the device provider.
        return 0;
    }
}
