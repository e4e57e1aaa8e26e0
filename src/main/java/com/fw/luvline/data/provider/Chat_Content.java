/*
 * Describes two SQLite tables, chatRoom and chatRoomList, for a content provider reached under one
 * base content URI, and supplies the SQL to create, reset and bulk-fill them. For each table a
 * Columns enum holds every column's name and SQL type. The same column order is repeated in
 * PROJECTION, the CREATE TABLE statement, the INSERT statement and the binding sequence, so a
 * cursor opened with PROJECTION can be read by each column's ordinal. Bulk loading takes two
 * steps: getBulkInsertString supplies INSERT text with one placeholder per column, and
 * bindValuesInBulkInsert fills a statement's placeholders from one ContentValues row. Both tables
 * declare _id as a primary key that replaces an existing row on conflict, so re-inserting a known
 * id overwrites that row.
 */
package com.fw.luvline.data.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.fw.luvline.data.provider.util.ColumnMetadata;

/**
 * Abstract with only a private constructor, so it cannot be instantiated; the nested table classes
 * can still extend it because nested classes may call the enclosing class's private constructor.
 */
public abstract class Chat_Content {

    /**
     * Base URI shared by both tables; each nested CONTENT_URI appends its table name as a path
     * segment, giving for example the base followed by "/chatRoom".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fw.luvline.provider.Chat_Provider");

    private Chat_Content() {
    }

    /**
     * Schema and bulk-insert helpers for the chatRoom table, whose rows are keyed by _id and
     * indexed on group_id and member_id.
     */
    public static final class ChatRoom extends Chat_Content {
        /**
         * Evaluates to "ChatRoom"; upgradeTable's log line is its only use in this class.
         */
        private static final String LOG_TAG =
                ChatRoom.class.getSimpleName();

        public static final String TABLE_NAME = "chatRoom";

        /**
         * Built from ContentResolver's multi-row base type, so it reads
         * "vnd.android.cursor.dir/chat_-chatroom"; TYPE_ELEM_TYPE below is the single-row
         * counterpart with the same suffix.
         */
        public static final String TYPE_DIR_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/chat_-chatroom";

        public static final String TYPE_ELEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/chat_-chatroom";

        public static final Uri CONTENT_URI =
                Uri.parse(Chat_Content.CONTENT_URI + "/chatRoom");

        /**
         * Lists columns in exactly the enum's declaration order, so the position in each comment
         * equals that column's ordinal and getIndex(); for example DISPLAY_DATE is ordinal 13 and
         * sits at index 13. Adding or reordering a column means changing the enum, this array,
         * createTable, getBulkInsertString and bindValuesInBulkInsert together.
         */
        public static final String[] PROJECTION = {
                /* 0 */		Columns.CHAT_HISTORY_ID.getName(),
                /* 1 */		Columns.TYPE.getName(),
                /* 2 */		Columns.GROUP_ID.getName(),
                /* 3 */		Columns.CONTENT.getName(),
                /* 4 */		Columns.DEVICE_ID.getName(),
                /* 5 */		Columns.IMAGE_ID.getName(),
                /* 6 */		Columns.CREATE_DATE.getName(),
                /* 7 */		Columns.MEMBER_ID.getName(),
                /* 8 */		Columns.USERNAME.getName(),
                /* 9 */		Columns.EVENT_REPLY.getName(),
                /* 10 */		Columns.UPDATED_DATE.getName(),
                /* 11 */		Columns.DELETED.getName(),
                /* 12 */		Columns.EVENT_TITLE.getName(),
                /* 13 */		Columns.DISPLAY_DATE.getName(),
                /* 14 */		Columns.FEE.getName(),
                /* 15 */		Columns.VENUS.getName(),
                /* 16 */		Columns.EVENT_ID.getName(),
                /* 17 */		Columns.IMAGE.getName(),
                /* 18 */		Columns.FAST_IMAGE.getName(),
                /* 19 */		Columns.EVENT_IMAGE.getName(),
                /* 20 */		Columns.PROFILE.getName(),
        };

        /**
         * Each constant pairs a SQLite column name with its declared type, and the declaration
         * order is the column order used everywhere in ChatRoom.
         */
        public enum Columns implements ColumnMetadata {
            /**
             * Mapped to "_id", the column name Android's CursorAdapter requires, and declared as
             * the table's primary key in createTable.
             */
            CHAT_HISTORY_ID("_id", "integer"),
            TYPE("type", "text"),
            /**
             * An ordinary integer column here, distinct from _id, unlike ChatRoomList where the
             * group id is the _id itself.
             */
            GROUP_ID("group_id", "integer"),
            CONTENT("content", "text"),
            DEVICE_ID("device_id", "text"),
            IMAGE_ID("image_id", "text"),
            CREATE_DATE("create_date", "text"),
            MEMBER_ID("member_id", "integer"),
            USERNAME("username", "text"),
            EVENT_REPLY("event_reply", "integer"),
            UPDATED_DATE("updated_date", "text"),
            DELETED("deleted", "integer"),
            EVENT_TITLE("event_title", "text"),
            DISPLAY_DATE("display_date", "text"),
            FEE("fee", "text"),
            VENUS("venus", "text"),
            EVENT_ID("event_id", "integer"),
            IMAGE("image", "text"),
            FAST_IMAGE("fast_image", "text"),
            EVENT_IMAGE("event_image", "text"),
            PROFILE("profile", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                // Valid as a cursor column index only when the cursor was queried with PROJECTION,
                // because only then do positions match declaration order.
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        private ChatRoom() {
        }

        /**
         * Builds the CREATE TABLE text from the enum so names and types come from one place; every
         * column entry ends with ", " because the PRIMARY KEY clause follows the last one.
         */
        public static void createTable(final SQLiteDatabase db) {
            // ON CONFLICT REPLACE makes an insert that reuses an existing _id delete the old row
            // and store the new one instead of failing, so repeated bulk inserts of the same
            // entries overwrite them.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    Columns.CHAT_HISTORY_ID.getName() + " " + Columns.CHAT_HISTORY_ID.getType() + ", " +
                    Columns.TYPE.getName() + " " + Columns.TYPE.getType() + ", " +
                    Columns.GROUP_ID.getName() + " " + Columns.GROUP_ID.getType() + ", " +
                    Columns.CONTENT.getName() + " " + Columns.CONTENT.getType() + ", " +
                    Columns.DEVICE_ID.getName() + " " + Columns.DEVICE_ID.getType() + ", " +
                    Columns.IMAGE_ID.getName() + " " + Columns.IMAGE_ID.getType() + ", " +
                    Columns.CREATE_DATE.getName() + " " + Columns.CREATE_DATE.getType() + ", " +
                    Columns.MEMBER_ID.getName() + " " + Columns.MEMBER_ID.getType() + ", " +
                    Columns.USERNAME.getName() + " " + Columns.USERNAME.getType() + ", " +
                    Columns.EVENT_REPLY.getName() + " " + Columns.EVENT_REPLY.getType() + ", " +
                    Columns.UPDATED_DATE.getName() + " " + Columns.UPDATED_DATE.getType() + ", " +
                    Columns.DELETED.getName() + " " + Columns.DELETED.getType() + ", " +
                    Columns.EVENT_TITLE.getName() + " " + Columns.EVENT_TITLE.getType() + ", " +
                    Columns.DISPLAY_DATE.getName() + " " + Columns.DISPLAY_DATE.getType() + ", " +
                    Columns.FEE.getName() + " " + Columns.FEE.getType() + ", " +
                    Columns.VENUS.getName() + " " + Columns.VENUS.getType() + ", " +
                    Columns.EVENT_ID.getName() + " " + Columns.EVENT_ID.getType() + ", " +
                    Columns.IMAGE.getName() + " " + Columns.IMAGE.getType() + ", " +
                    Columns.FAST_IMAGE.getName() + " " + Columns.FAST_IMAGE.getType() + ", " +
                    Columns.EVENT_IMAGE.getName() + " " + Columns.EVENT_IMAGE.getType() + ", " +
                    Columns.PROFILE.getName() + " " + Columns.PROFILE.getType() + ", " +
                    "PRIMARY KEY (" + Columns.CHAT_HISTORY_ID.getName() + ") ON CONFLICT REPLACE );");
            // Secondary indexes let queries that filter or sort on group_id or member_id avoid
            // scanning the whole table.
            db.execSQL("CREATE INDEX "+TABLE_NAME+"_group_id on "+TABLE_NAME+"("+Columns.GROUP_ID.getName()+");");
            db.execSQL("CREATE INDEX "+TABLE_NAME+"_member_id on "+TABLE_NAME+"("+Columns.MEMBER_ID.getName()+");");
        }

        /**
         * Version rule: an oldV below 1 drops and recreates the table, losing its rows; equal
         * versions leave it untouched; any other pair throws. For example 0 to 1 recreates, 1 to 1
         * does nothing, and 1 to 2 throws IllegalStateException.
         */
        public static void upgradeTable(final SQLiteDatabase db, int oldV, int newV) {
            if (oldV < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + oldV + " to " + newV + ", data will be lost!");
                // IF EXISTS keeps the drop from failing when the table was never created, so this
                // path also works on a fresh database.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
            } else if (oldV != newV) {
                throw new IllegalStateException("Error upgrading the database to version "
                        + newV);
            }
        }

        /**
         * Names the 21 columns in enum order followed by 21 placeholders; the placeholder count
         * must equal the column count or SQLite rejects the statement.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                    Columns.CHAT_HISTORY_ID.getName() + ", " +
                    Columns.TYPE.getName() + ", " +
                    Columns.GROUP_ID.getName() + ", " +
                    Columns.CONTENT.getName() + ", " +
                    Columns.DEVICE_ID.getName() + ", " +
                    Columns.IMAGE_ID.getName() + ", " +
                    Columns.CREATE_DATE.getName() + ", " +
                    Columns.MEMBER_ID.getName() + ", " +
                    Columns.USERNAME.getName() + ", " +
                    Columns.EVENT_REPLY.getName() + ", " +
                    Columns.UPDATED_DATE.getName() + ", " +
                    Columns.DELETED.getName() + ", " +
                    Columns.EVENT_TITLE.getName() + ", " +
                    Columns.DISPLAY_DATE.getName() + ", " +
                    Columns.FEE.getName() + ", " +
                    Columns.VENUS.getName() + ", " +
                    Columns.EVENT_ID.getName() + ", " +
                    Columns.IMAGE.getName() + ", " +
                    Columns.FAST_IMAGE.getName() + ", " +
                    Columns.EVENT_IMAGE.getName() + ", " +
                    Columns.PROFILE.getName() +
                    " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds one row in the same column order as getBulkInsertString; index starts at 1 because
         * SQLiteStatement bind positions are 1-based, and each call advances it by one, so
         * profile, the last column, lands at position 21.
         */
        static void bindValuesInBulkInsert(SQLiteStatement sqLiteStatement, ContentValues values) {
            int index = 1;

                // getAsLong returns null for an absent key or an unconvertible value, and unboxing
                // that null for bindLong throws NullPointerException, so every integer column must
                // be present in values.
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.CHAT_HISTORY_ID.getName()));
                // Text columns fall back to the empty string when the key is absent or null, so
                // they are stored as '' rather than SQL NULL.
                sqLiteStatement.bindString(index++, values.getAsString(Columns.TYPE.getName()) != null ? values.getAsString(Columns.TYPE.getName()) : "");
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.GROUP_ID.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.CONTENT.getName()) != null ? values.getAsString(Columns.CONTENT.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.DEVICE_ID.getName()) != null ? values.getAsString(Columns.DEVICE_ID.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.IMAGE_ID.getName()) != null ? values.getAsString(Columns.IMAGE_ID.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.CREATE_DATE.getName()) != null ? values.getAsString(Columns.CREATE_DATE.getName()) : "");
                // member_id is the eighth column, so it binds at position 8, matching its place in
                // the INSERT column list.
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.MEMBER_ID.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.USERNAME.getName()) != null ? values.getAsString(Columns.USERNAME.getName()) : "");
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.EVENT_REPLY.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.UPDATED_DATE.getName()) != null ? values.getAsString(Columns.UPDATED_DATE.getName()) : "");
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.DELETED.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.EVENT_TITLE.getName()) != null ? values.getAsString(Columns.EVENT_TITLE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.DISPLAY_DATE.getName()) != null ? values.getAsString(Columns.DISPLAY_DATE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.FEE.getName()) != null ? values.getAsString(Columns.FEE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.VENUS.getName()) != null ? values.getAsString(Columns.VENUS.getName()) : "");
                // Like the other integer columns, event_id must be supplied even when the row is
                // not tied to an event, or the unboxing above throws.
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.EVENT_ID.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.IMAGE.getName()) != null ? values.getAsString(Columns.IMAGE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.FAST_IMAGE.getName()) != null ? values.getAsString(Columns.FAST_IMAGE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.EVENT_IMAGE.getName()) != null ? values.getAsString(Columns.EVENT_IMAGE.getName()) : "");
                // Binds position 21, the final placeholder; any column added after this must also
                // extend the INSERT text.
                sqLiteStatement.bindString(index++, values.getAsString(Columns.PROFILE.getName()) != null ? values.getAsString(Columns.PROFILE.getName()) : "");

        }

    }

    /**
     * Schema and bulk-insert helpers for the chatRoomList table, built the same way as ChatRoom
     * but with 15 columns, the group id as its _id primary key, and one secondary index on
     * owner_id.
     */
    public static final class ChatRoomList extends Chat_Content {
        /**
         * Evaluates to "ChatRoomList"; used only in upgradeTable's log line.
         */
        private static final String LOG_TAG =
                ChatRoomList.class.getSimpleName();

        public static final String TABLE_NAME = "chatRoomList";

        /**
         * Reads "vnd.android.cursor.dir/chat_-chatroomlist"; TYPE_ELEM_TYPE is the single-row
         * variant with the same suffix.
         */
        public static final String TYPE_DIR_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/chat_-chatroomlist";

        public static final String TYPE_ELEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/chat_-chatroomlist";

        public static final Uri CONTENT_URI =
                Uri.parse(Chat_Content.CONTENT_URI + "/chatRoomList");

        /**
         * Follows the same ordering rule as ChatRoom.PROJECTION: for example STATUS is ordinal 13
         * and appears at index 13, and any change must be mirrored in the enum and the three SQL
         * helpers.
         */
        public static final String[] PROJECTION = {
                /* 0 */		Columns.GROUP_ID.getName(),
                /* 1 */		Columns.OWNER_ID.getName(),
                /* 2 */		Columns.TITLE.getName(),
                /* 3 */		Columns.IS_SINGLE.getName(),
                /* 4 */		Columns.IMAGE_ID.getName(),
                /* 5 */		Columns.BLOCK.getName(),
                /* 6 */		Columns.READ.getName(),
                /* 7 */		Columns.CREATE_DATE.getName(),
                /* 8 */		Columns.CONTENT.getName(),
                /* 9 */		Columns.TYPE.getName(),
                /* 10 */		Columns.USERNAME.getName(),
                /* 11 */		Columns.UPDATED_DATE.getName(),
                /* 12 */		Columns.DELETED.getName(),
                /* 13 */		Columns.STATUS.getName(),
                /* 14 */		Columns.THUMBNAIL.getName(),
        };

        public enum Columns implements ColumnMetadata {
            /**
             * The group id itself is stored as _id, so inserting a row for a group already in the
             * table replaces that row through the primary key's conflict clause.
             */
            GROUP_ID("_id", "integer"),
            OWNER_ID("owner_id", "integer"),
            TITLE("title", "text"),
            IS_SINGLE("is_single", "integer"),
            IMAGE_ID("image_id", "text"),
            BLOCK("block", "integer"),
            READ("read", "integer"),
            CREATE_DATE("create_date", "text"),
            CONTENT("content", "text"),
            TYPE("type", "text"),
            USERNAME("username", "text"),
            UPDATED_DATE("updated_date", "text"),
            DELETED("deleted", "integer"),
            STATUS("status", "integer"),
            THUMBNAIL("thumbnail", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                // Matches a cursor column position only for cursors queried with this class's
                // PROJECTION.
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        private ChatRoomList() {
        }

        public static void createTable(final SQLiteDatabase db) {
            // Same construction as ChatRoom.createTable; the trailing ", " after the last column
            // is required because the PRIMARY KEY clause follows.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    Columns.GROUP_ID.getName() + " " + Columns.GROUP_ID.getType() + ", " +
                    Columns.OWNER_ID.getName() + " " + Columns.OWNER_ID.getType() + ", " +
                    Columns.TITLE.getName() + " " + Columns.TITLE.getType() + ", " +
                    Columns.IS_SINGLE.getName() + " " + Columns.IS_SINGLE.getType() + ", " +
                    Columns.IMAGE_ID.getName() + " " + Columns.IMAGE_ID.getType() + ", " +
                    Columns.BLOCK.getName() + " " + Columns.BLOCK.getType() + ", " +
                    Columns.READ.getName() + " " + Columns.READ.getType() + ", " +
                    Columns.CREATE_DATE.getName() + " " + Columns.CREATE_DATE.getType() + ", " +
                    Columns.CONTENT.getName() + " " + Columns.CONTENT.getType() + ", " +
                    Columns.TYPE.getName() + " " + Columns.TYPE.getType() + ", " +
                    Columns.USERNAME.getName() + " " + Columns.USERNAME.getType() + ", " +
                    Columns.UPDATED_DATE.getName() + " " + Columns.UPDATED_DATE.getType() + ", " +
                    Columns.DELETED.getName() + " " + Columns.DELETED.getType() + ", " +
                    Columns.STATUS.getName() + " " + Columns.STATUS.getType() + ", " +
                    Columns.THUMBNAIL.getName() + " " + Columns.THUMBNAIL.getType() + ", " +
                    "PRIMARY KEY (" + Columns.GROUP_ID.getName() + ") ON CONFLICT REPLACE );");
            // Index on owner_id, the only secondary index on this table.
            db.execSQL("CREATE INDEX "+TABLE_NAME+"_owner_id on "+TABLE_NAME+"("+Columns.OWNER_ID.getName()+");");
        }

        /**
         * Same version rule as ChatRoom.upgradeTable: below 1 recreates and loses rows, equal does
         * nothing, anything else throws.
         */
        public static void upgradeTable(final SQLiteDatabase db, int oldV, int newV) {
            if (oldV < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + oldV + " to " + newV + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
            } else if (oldV != newV) {
                throw new IllegalStateException("Error upgrading the database to version "
                        + newV);
            }
        }

        /**
         * Names the 15 columns in enum order followed by 15 placeholders, which must stay equal in
         * number.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                    Columns.GROUP_ID.getName() + ", " +
                    Columns.OWNER_ID.getName() + ", " +
                    Columns.TITLE.getName() + ", " +
                    Columns.IS_SINGLE.getName() + ", " +
                    Columns.IMAGE_ID.getName() + ", " +
                    Columns.BLOCK.getName() + ", " +
                    Columns.READ.getName() + ", " +
                    Columns.CREATE_DATE.getName() + ", " +
                    Columns.CONTENT.getName() + ", " +
                    Columns.TYPE.getName() + ", " +
                    Columns.USERNAME.getName() + ", " +
                    Columns.UPDATED_DATE.getName() + ", " +
                    Columns.DELETED.getName() + ", " +
                    Columns.STATUS.getName() + ", " +
                    Columns.THUMBNAIL.getName() +
                    " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Fills positions 1 through 15 in the order of getBulkInsertString; integer columns must
         * be present in values and text columns default to the empty string.
         */
        static void bindValuesInBulkInsert(SQLiteStatement sqLiteStatement, ContentValues values) {
            int index = 1;

                // The group id goes into position 1 as _id; if it is absent, the unboxing throws
                // NullPointerException before anything else is bound.
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.GROUP_ID.getName()));
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.OWNER_ID.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.TITLE.getName()) != null ? values.getAsString(Columns.TITLE.getName()) : "");
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.IS_SINGLE.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.IMAGE_ID.getName()) != null ? values.getAsString(Columns.IMAGE_ID.getName()) : "");
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.BLOCK.getName()));
                // read is the seventh column and binds at position 7; like block and is_single it
                // is stored as an integer.
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.READ.getName()));
                sqLiteStatement.bindString(index++, values.getAsString(Columns.CREATE_DATE.getName()) != null ? values.getAsString(Columns.CREATE_DATE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.CONTENT.getName()) != null ? values.getAsString(Columns.CONTENT.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.TYPE.getName()) != null ? values.getAsString(Columns.TYPE.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.USERNAME.getName()) != null ? values.getAsString(Columns.USERNAME.getName()) : "");
                sqLiteStatement.bindString(index++, values.getAsString(Columns.UPDATED_DATE.getName()) != null ? values.getAsString(Columns.UPDATED_DATE.getName()) : "");
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.DELETED.getName()));
                sqLiteStatement.bindLong(index++, values.getAsLong(Columns.STATUS.getName()));
                // Binds position 15, the last placeholder of the INSERT text.
                sqLiteStatement.bindString(index++, values.getAsString(Columns.THUMBNAIL.getName()) != null ? values.getAsString(Columns.THUMBNAIL.getName()) : "");

        }

    }

}
