/*
 * Backs the tests' content queries with one SQLite database. setUp builds the tables and registers
 * the provider under each authority, row() fills the tables, and query() turns each content URI
 * into SQL on that database. The write-side provider methods do nothing and return empty results.
 */
package com.gardatia.local;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Test provider over one in-memory SQLite database: the first path segment names the table
 * (data/phones → phones, phone_lookup/N → phones with data1=N, instances/when/B/E → instances
 * overlapping [B,E]); projection, selection and sort (with its LIMIT) pass through.
 */
public class LocalProvider extends ContentProvider {
    /**
     * Static, so every registered instance and every test reads the database from the latest
     * setUp.
     */
    static SQLiteDatabase db;

    /** Fresh database with these tables ("name(col type, ...)"), served under these authorities. */
    public static void setUp(String[] tables, String... authorities) {
        // A null path gives an in-memory database; each setUp replaces the previous one.
        db = SQLiteDatabase.create(null);
        // Each table entry must carry its own closing parenthesis.
        for (String t : tables) db.execSQL("CREATE TABLE " + t);
        Context ctx = RuntimeEnvironment.getApplication();
        for (String a : authorities) {
            ProviderInfo info = new ProviderInfo();
            info.authority = a;
            info.packageName = a;
            info.name = LocalProvider.class.getName();
            // Creates one instance per authority, all sharing db; registering the info lets the
            // resolver find it.
            Robolectric.buildContentProvider(LocalProvider.class).create(info);
            shadowOf(ctx.getPackageManager()).addOrUpdateProvider(info);
        }
    }

    /** Inserts one row: column, value, column, value, ... */
    public static void row(String table, Object... kv) {
        ContentValues v = new ContentValues();
        // Values are stored as text. Under SQLite type affinity, numeric text in INTEGER columns
        // becomes integers, so comparisons and sorts on those columns work numerically.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        db.insert(table, null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> seg = uri.getPathSegments();
        String table = seg.get(0);
        // The parentheses keep an OR in the caller's selection from escaping the AND clauses added
        // below, and "1" gives those clauses a true condition to attach to.
        String where = selection == null ? "1" : "(" + selection + ")";
        if (table.equals("data") && seg.size() > 1) table = seg.get(1);
        // Segment 2 is the range start and segment 3 its end, so a row matches when it begins
        // before the end and ends after the start.
        if (table.equals("instances")) where += " AND begin < " + seg.get(3) + " AND end > " + seg.get(2);
        if (table.equals("phone_lookup")) {
            table = "phones";
            where += " AND data1 = '" + seg.get(1) + "'";
        }
        // A table that setUp did not create makes this query throw.
        return db.query(table, projection, where, args, null, null, sort);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
