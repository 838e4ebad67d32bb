/*
 * Exposes one SQLite table of OIDC state strings through a content provider, addressed as the
 * whole "oidc" collection or as one row by numeric id. SQLiteOpenHelper creates the table on first
 * database access and drops and recreates it on a version change. Each operation matches the URI
 * against the two patterns registered in onCreate and throws IllegalArgumentException for anything
 * else; inserts, updates and deletes notify observers of the URI, and query registers its cursor
 * for those notifications.
 */
package com.pelsavio.homenetworksecurity.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class SSOProvider extends ContentProvider {
    private static final String TAG = "SSOProvider";

    private static final int OIDC = 1;
    private static final int OIDC_ID = 2;

    /**
     * Filled in onCreate; both patterns must be added before any request is matched.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static String DB_NAME = "diamond.db";
    static Integer DB_VERSION = 1;
    static String TABLE_NAME = "SSO";

    public static String AUTHORITIES = "com.pelsavio.homenetworksecurity.provider.sso";
    public static String OIDC_PATH = "oidc";

    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/" + OIDC_PATH);
    public static String COLUMN_ID = "id";
    public static String COLUMN_TOKEN = "oidcstate";

    private DBHelper mDBHelper;

    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
            sb.append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(COLUMN_TOKEN).append(" TEXT NOT NULL);");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards every stored row, since the table is dropped before
            // being recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        sUriMatcher.addURI(AUTHORITIES, OIDC_PATH, OIDC);
        sUriMatcher.addURI(AUTHORITIES, OIDC_PATH+"/#", OIDC_ID);

        // The database file is created or opened only on the first getReadableDatabase or
        // getWritableDatabase call.
        mDBHelper = new DBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case OIDC:
                queryBuilder.setTables(TABLE_NAME);
                break;
            case OIDC_ID:
                queryBuilder.setTables(TABLE_NAME);
                // In oidc/# the id is segment 1: oidc/5 gives segments [oidc, 5] and the clause id
                // = 5, which the builder ANDs with any caller selection.
                queryBuilder.appendWhere(COLUMN_ID + " = " + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor cursor = queryBuilder.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of this cursor refresh when notifyChange is later called for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case OIDC_ID:
                return "vnd.android.cursor.item/vnd.diamond";
            case OIDC:
                return "vnd.android.cursor.dir/vnd.diamond";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection URI accepts inserts
        switch (sUriMatcher.match(uri)) {
            case OIDC:
                break;
            default:
                throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
        }

        // Perform the insert and return the newly inserted row's URI
        long rowId = mDBHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // insert returns -1 on failure and autoincrement ids start at 1, so any value up to 0
        // means no row was written.
        if (rowId <= 0) {
            throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
        }

        // A new row 7 yields oidc/7 under CONTENT_URI.
        Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case OIDC:
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            case OIDC_ID:
                String id = uri.getPathSegments().get(1);
                count = db.delete(TABLE_NAME, COLUMN_ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case OIDC:
                count = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;
            case OIDC_ID:
                String id = uri.getPathSegments().get(1);
                count = db.update(TABLE_NAME, values, COLUMN_ID + " = "
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                        : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
