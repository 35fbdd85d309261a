/*
 * Stores crash stack traces with their timestamps in one SQLite table and reads the newest back.
 * Callers get the shared instance from getInstance. dumpErrorInfo inserts a row and then prunes
 * the table through cleanErrorTable, and getErrorsList reads rows back. Both public methods are
 * synchronized on that one instance, so a prune made through it never interleaves with a read.
 */
package com.gardatia.local.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Helper for errors db.
 */
public class ErrorDbHelper extends SQLiteOpenHelper {

    public static class ErrorInfo {

        public final long timeStamp;

        public final String stackTrace;

        public ErrorInfo(long timeStamp, String stackTrace) {
            this.timeStamp = timeStamp;
            this.stackTrace = stackTrace;
        }

    }

    private static ErrorDbHelper mInstance;

    /**
     * Creates the helper on first call; later calls keep it but replace the stored context with
     * the one passed in.
     */
    public static ErrorDbHelper getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new ErrorDbHelper(c);
        }
        mInstance.mContext = c;
        return mInstance;
    }

    /**
     * Caps the rows getErrorsList returns and is the row count above which pruning also bounds
     * deletes by id.
     */
    private static final int MAX_EVENT_COUNT = 50;

    /**
     * 172,800,000 ms, which still fits in int arithmetic before widening to long.
     */
    private static final long MAX_EVENT_INTERVAL = 48 * 60 * 60 * 1000; // 2 days

    public static final String COLUMN_CRASH_ID = BaseColumns._ID;

    public static final String COLUMN_CRASH_TIME = "timestamp";

    public static final String COLUMN_CRASH_STACKTRACE = "stacktrace";

    public static final String TABLE_NAME_CRASH = "system_crash";

    private static final String DATABASE_NAME = "application_errors";
    private static final int DATABASE_VERSION = 1;

    Context mContext;

    /**
     * private for singleton pattern
     * @param context
     */
    private  ErrorDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; with onUpgrade empty, version 1 is
        // the only schema.
        db.execSQL(TABLE_CREATE_CRASH);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static final String TABLE_CREATE_CRASH =
            "CREATE TABLE " + TABLE_NAME_CRASH + " ("
                    + COLUMN_CRASH_ID + " integer primary key autoincrement, "
                    + COLUMN_CRASH_TIME + " INTEGER , "
                    + COLUMN_CRASH_STACKTRACE + " TEXT "
                    + ");";

    /**
     * Dump errot into db {@link ErrorInfo} - error info
     */
    public synchronized void dumpErrorInfo(ErrorInfo info) {
        final ContentValues cv = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        
        cv.put(COLUMN_CRASH_TIME, info.timeStamp);
        cv.put(COLUMN_CRASH_STACKTRACE, info.stackTrace);
        
        // insert returns the new row id, or -1 on failure, and that value sets the id bound used
        // when pruning.
        long lastId = db.insert(TABLE_NAME_CRASH, null, cv);
        cleanErrorTable (db, lastId);
        // Closing after each write means the next call reopens the database through
        // getWritableDatabase.
        db.close();
    }

    /**
     * Loads list of errors
     * @return list {@link ErrorInfo}
     */
    public synchronized List<ErrorInfo> getErrorsList(){
        final SQLiteDatabase db = getReadableDatabase();
        final ArrayList<ErrorInfo> result = new ArrayList<ErrorDbHelper.ErrorInfo>();
        // Newest first by timestamp and limited to MAX_EVENT_COUNT, so at most 50 rows are read.
        final Cursor c = db.query(TABLE_NAME_CRASH, null, null, null, null,
                null, COLUMN_CRASH_TIME + " DESC", String.valueOf(MAX_EVENT_COUNT));

        try {

            if (c.moveToFirst()) {
                int timeColumnIndex = c.getColumnIndex(COLUMN_CRASH_TIME);
                int stackTraceColumnIndex =c.getColumnIndex(COLUMN_CRASH_STACKTRACE);
                do {
                    long time = c.getLong(timeColumnIndex);
                    String stackTrace = c.getString(stackTraceColumnIndex);
                    // Rows with a non-positive time or an empty or null trace are skipped, so the
                    // list can be shorter than the rows read.
                    if(time > 0 && !TextUtils.isEmpty(stackTrace)){
                        ErrorInfo info = new ErrorInfo(time, stackTrace);
                        result.add(info);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Clean error table. Delete old events with oldest time and count more than
     * max count.
     * @param db
     */
    private void cleanErrorTable(SQLiteDatabase db, long lastId) {

        /**
         * @brief Delete oldest (id, time) Long - interval time String[] -
         *        selection args.
         */
        final long eventsCount = getCrashCount(db);
        // Rows stamped before now minus two days are the candidates for deletion.
        long event_interval = System.currentTimeMillis() - MAX_EVENT_INTERVAL;

        String selection = COLUMN_CRASH_TIME + "<?";
        String[] selectionArgs = new String[] { String.valueOf(event_interval) };
        
        // Above 50 rows, deletion is further limited to ids below lastId minus 50: lastId 120 with
        // 60 rows deletes only rows older than the cutoff with id below 70. With 50 or fewer rows,
        // every row older than the cutoff goes.
        if (eventsCount > MAX_EVENT_COUNT){
            lastId-=MAX_EVENT_COUNT;
            selection += " AND " + COLUMN_CRASH_ID + "<?";
            selectionArgs = new String[] { 
                    selectionArgs[0],
                    String.valueOf(lastId) 
            };
        }
        
        db.delete(TABLE_NAME_CRASH, selection, selectionArgs);
    }

    /**
     * Loads count of events from db
     * @param db
     * @return count of event
     */
    private int getCrashCount(SQLiteDatabase db) {
        final String COUNT_QUERY = "SELECT COUNT(*) FROM " + TABLE_NAME_CRASH;
        int result = 0;
        Cursor countCursor = db.rawQuery(COUNT_QUERY, null);
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
        countCursor.moveToFirst();
        result = countCursor.getInt(0);
        countCursor.close();
        return result;
    }

}
