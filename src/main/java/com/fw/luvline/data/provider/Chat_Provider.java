package com.fw.luvline.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The content provider behind Chat_Content (authority com.fw.luvline.provider.Chat_Provider):
 * the chat messages (chatRoom) and the chat room list (chatRoomList) in one SQLite database.
 * Selections, arguments, projections (raw ones such as "count(*)" too) and the sort order go to
 * SQLite as given; the sort order may carry a " LIMIT n". Cursors are tied to their table URI,
 * and every change notifies it, once per batch in applyBatch.
 */
public class Chat_Provider extends ContentProvider {

    public static final String AUTHORITY = "com.fw.luvline.provider.Chat_Provider";

    private static final String DATABASE_NAME = "chat_provider.db";
    private static final int DATABASE_VERSION = 1;

    private static final int CHAT_ROOM = 1;
    private static final int CHAT_ROOM_LIST = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, Chat_Content.ChatRoom.TABLE_NAME, CHAT_ROOM);
        sUriMatcher.addURI(AUTHORITY, Chat_Content.ChatRoomList.TABLE_NAME, CHAT_ROOM_LIST);
    }

    private DatabaseHelper mDatabaseHelper;

    /**
     * Table URIs changed inside the running applyBatch; null outside a batch.
     */
    private final ThreadLocal<Set<Uri>> mBatchChanges = new ThreadLocal<Set<Uri>>();

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Chat_Content.ChatRoom.createTable(db);
            Chat_Content.ChatRoomList.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Chat_Content.ChatRoom.upgradeTable(db, oldVersion, newVersion);
            Chat_Content.ChatRoomList.upgradeTable(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String getTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CHAT_ROOM:
                return Chat_Content.ChatRoom.TABLE_NAME;
            case CHAT_ROOM_LIST:
                return Chat_Content.ChatRoomList.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CHAT_ROOM:
                return Chat_Content.ChatRoom.TYPE_DIR_TYPE;
            case CHAT_ROOM_LIST:
                return Chat_Content.ChatRoomList.TYPE_DIR_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A row whose _id already exists replaces it (the tables' ON CONFLICT REPLACE). A row without
     * _id gets the next free one. Returns the table URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(table, null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.update(table, values, selection, selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    /**
     * A null selection deletes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.delete(table, selection, selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    /**
     * Runs all operations in one transaction: either every one is applied or, when one throws,
     * none. Observers are told once per changed table after the commit.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Set<Uri> changes = new HashSet<Uri>();
        mBatchChanges.set(changes);
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mBatchChanges.remove();
        }
        for (Uri uri : changes) {
            notifyChange(uri);
        }
        return results;
    }

    private void changed(Uri uri) {
        Set<Uri> batch = mBatchChanges.get();
        if (batch != null) {
            batch.add(uri);
        } else {
            notifyChange(uri);
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
