/*
 * Persists pedometer step logs in one SQLite table, where each row holds an auto-assigned integer
 * id, a text date key, a running step count and a per-day step count. The helper creates the table
 * when the database is first opened, and drops and recreates it whenever the version changes, so
 * stored rows do not survive an upgrade. Callers insert or update StepLog objects and read them
 * back by id, by exact date key, or all at once. The single-row lookups return null when nothing
 * matches.
 */
package com.lorvimex.androidplugin.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this value makes the next open run onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "aupSteplogs";
    private static final String TABLE_STEP_LOGS = "steplogs";
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "date";
    private static final String KEY_STEP_COUNT = "step_count";
    private static final String KEY_STEP_COUNT_TODAY = "step_count_today";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is INTEGER PRIMARY KEY, SQLite fills it in when an insert leaves it out. The
        // date column has no unique constraint.
        String CREATE_STEPLOGS_TABLE = "CREATE TABLE " + TABLE_STEP_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE + " TEXT,"
                + KEY_STEP_COUNT + " INTEGER," + KEY_STEP_COUNT_TODAY + " INTEGER)";
        db.execSQL(CREATE_STEPLOGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEP_LOGS);
        onCreate(db);
    }

    /**
     * Only the date and both counts are written, so SQLite assigns a fresh id. Inserting twice
     * with the same date gives two rows with that key.
     */
    void addSteplog(StepLog steplog) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, steplog.getDate());
        values.put(KEY_STEP_COUNT, steplog.getStepCount());
        values.put(KEY_STEP_COUNT_TODAY, steplog.getStepCountToday());

        db.insert(TABLE_STEP_LOGS, null, values);
        db.close();
    }

    public void clearTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        String CLEAR_STEP_LOGS_TABLE = "delete from "+ TABLE_STEP_LOGS;
        db.execSQL(CLEAR_STEP_LOGS_TABLE);
    }

    StepLog getSteplog(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_STEP_LOGS, new String[] { KEY_ID, KEY_DATE,
                        KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // For an empty result moveToFirst leaves the cursor with no current row, which is why the
        // count check below returns null before any column is read.
        if (cursor != null)
            cursor.moveToFirst();

        if(cursor==null) return null;
        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // Column indexes follow the projection above: 0 is the id, 1 the date, 2 the step count
        // and 3 today's count.
        StepLog steplog = new StepLog(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
        cursor.close();
        return steplog;
    }

    /**
     * Matches the date column as exact text; the controller passes keys such as a prefix followed
     * by a day's start in milliseconds.
     */
    StepLog getSteplogByDate(String date) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_STEP_LOGS, new String[] { KEY_ID, KEY_DATE,
                        KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY }, KEY_DATE + "=?",
                new String[] { String.valueOf(date) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        if(cursor==null) return null;
        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // When several rows share this date key, only the first row the query returns is used.
        StepLog steplog = new StepLog(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
        cursor.close();
        return steplog;
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    public List<StepLog> getAllSteplog() {
        List<StepLog> steplogList = new ArrayList<StepLog>();
        String selectQuery = "SELECT  * FROM " + TABLE_STEP_LOGS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                StepLog steplog = new StepLog();
                // SELECT * yields columns in table creation order, so indexes 0 to 3 line up with
                // id, date, step count and today's count.
                steplog.setID(Integer.parseInt(cursor.getString(0)));
                steplog.setDate(cursor.getString(1));
                steplog.setStepCount(cursor.getInt(2));
                steplog.setStepCountToday(cursor.getInt(3));
                steplogList.add(steplog);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return steplogList;
    }

    /**
     * Only the StepLog's id selects the row; its date and counts are ignored, and an id with no
     * row deletes nothing.
     */
    public void deleteStepLog(StepLog steplog) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_STEP_LOGS, KEY_ID + " = ?",
                new String[] { String.valueOf(steplog.getID()) });
        db.close();
    }

    public int getSteplogsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_STEP_LOGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the number of rows changed: 1 when a row has this id and 0 otherwise. No row is
     * inserted when the id is missing.
     */
    public int updateSteplog(StepLog steplog) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, steplog.getDate());
        values.put(KEY_STEP_COUNT, steplog.getStepCount());
        values.put(KEY_STEP_COUNT_TODAY, steplog.getStepCountToday());
        return db.update(TABLE_STEP_LOGS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(steplog.getID()) });
    }
}
