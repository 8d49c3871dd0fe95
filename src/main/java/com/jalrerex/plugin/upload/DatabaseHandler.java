/*
 * Reads and removes upload jobs in the upload_jobs table of a local SQLite database through
 * SQLiteOpenHelper. get() and getById() each read one row, parse its headers and value columns as
 * JSON, and build a PayloadModel whose patient name and report type depend on the value's "type"
 * field. delete() removes a row by id, and deleteNext() removes the row get() would return, so a
 * caller can drop a job it has finished or could not read. The database is opened lazily, on the
 * first get or delete call.
 */
package com.jalrerex.plugin.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

    private final Context ctx;

    private static final int DATABASE_VERSION = 1;

    private final String TABLE_JOBS = "upload_jobs";
    private final String TABLE_REPORTS = "reports";

    /**
     * Column names of upload_jobs. get() and getById() request id, headers, url and value in that
     * order, and the index-based getString calls below depend on that order.
     */
    private final String _ID = "id";
    private final String VALUE = "value";
    private final String URL = "url";
    private final String HEADERS = "headers";
    private final String CREATED_AT = "created_at";

    public DatabaseHandler(Context context) {
        super(context, "arogya.db", null, DATABASE_VERSION);
        this.ctx = context;
    }

    /**
     * Creates no tables, and onUpgrade changes none, so the queries here need upload_jobs to exist
     * in the database file already.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Takes the first row the query yields. With no ORDER BY, SQLite picks the order, and
     * deleteNext() uses the same unordered LIMIT 1 to reach that row. Returns null when the table
     * is empty.
     */
    public PayloadModel get() throws JSONException {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_JOBS, new String[] {_ID, HEADERS, URL,
                        VALUE}, null, null, null, null, null, "1");

        if (cursor != null && cursor.getCount() > 0)
            cursor.moveToFirst();
        else {
            if (cursor != null)
                cursor.close();
            return null;
        }

        // The id column is read as text and parsed, so a non-numeric id throws
        // NumberFormatException rather than JSONException.
        Integer id = Integer.parseInt(cursor.getString(0));
        // Malformed headers or value text throws JSONException to the caller, which then has no
        // PayloadModel to act on.
        JSONObject headers = new JSONObject(cursor.getString(1));
        String url = cursor.getString(2);
        JSONObject value = new JSONObject(cursor.getString(3));

        cursor.close();

        // getString throws JSONException when value has no type key.
        String type = value.getString("type");

        // Template and chat get empty strings for patient name and report type, and profile gets
        // nulls. Any other type, such as prescription, must carry patientName and reportType keys,
        // or getString throws.
        if(type.compareTo("template") != 0 && type.compareTo("chat") != 0){
            if(type.compareTo("profile") == 0) {
                return new PayloadModel(id, url, null, null, headers, value);
            } else {
                return new PayloadModel(id, url, value.getString("patientName"),
                        value.getString("reportType"), headers, value);
            }
        } else {
            return new PayloadModel(id, url,"","",headers, value);
        }

    }

    /**
     * Uses the same mapping as get(), but for one id. The id is joined into the WHERE clause as
     * text, so a null id gives "id=null", which matches no row, and the method returns null.
     */
    public PayloadModel getById(Integer id) throws JSONException {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_JOBS, new String[] {_ID, HEADERS, URL,
                VALUE}, _ID + "=" + id, null, null, null, null, "1");

        if (cursor != null && cursor.getCount() > 0)
            cursor.moveToFirst();
        else {
            if (cursor != null)
                cursor.close();
            return null;
        }

        Integer jobId = Integer.parseInt(cursor.getString(0));
        JSONObject headers = new JSONObject(cursor.getString(1));
        String url = cursor.getString(2);
        JSONObject value = new JSONObject(cursor.getString(3));

        cursor.close();

        String type = value.getString("type");

        if(type.compareTo("template") != 0 && type.compareTo("chat") != 0){
            if(type.compareTo("profile") == 0) {
                return new PayloadModel(jobId, url, null, null, headers, value);
            } else {
                return new PayloadModel(jobId, url, value.getString("patientName"),
                        value.getString("reportType"), headers, value);
            }
        } else {
            return new PayloadModel(jobId, url,"","",headers, value);
        }

    }

    /**
     * Returns true when at least one row with this id was removed, and false when none matched.
     */
    public boolean delete(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return  db.delete(TABLE_JOBS, _ID + "=" + id, null) > 0;
    }

    /**
     * Removes the row that get() hands out next, for a row that it can't map.
     */
    public boolean deleteNext() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_JOBS, _ID + " = (SELECT " + _ID + " FROM " + TABLE_JOBS + " LIMIT 1)", null) > 0;
    }

}
