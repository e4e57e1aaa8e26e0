/*
 * Tests shared code directly, below the screens. It covers the chat content provider used with
 * ChatActivity's query and paging shape, FWApi's multipart upload against the test server, and
 * when EndlessScrollListener asks for another page. Each test builds its own data and reads
 * results back through the same public paths the app uses.
 */
package com.fw.luvline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.AbsListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.data.provider.Chat_Content.ChatRoom;
import com.fw.luvline.utils.EndlessScrollListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shared code's rules that the jobs rest on. */
public class SharedCodeTest extends AppTestBase {

    private static ContentValues message(int id, int group, int deleted, int eventReply) {
        ContentValues cv = new ContentValues();
        // Each row carries an id, a room (group), a deleted flag and an event-reply value. Its
        // content "m" + id makes rows easy to recognise in the results.
        cv.put(ChatRoom.Columns.CHAT_HISTORY_ID.getName(), id);
        cv.put(ChatRoom.Columns.GROUP_ID.getName(), group);
        cv.put(ChatRoom.Columns.DELETED.getName(), deleted);
        cv.put(ChatRoom.Columns.EVENT_REPLY.getName(), eventReply);
        cv.put(ChatRoom.Columns.CONTENT.getName(), "m" + id);
        return cv;
    }

    @Test
    public void chatProviderRoundTripWithChatActivityPaging() {
        ContentResolver resolver = phone.app().getContentResolver();
        for (int id = 1; id <= 5; id++) {
            resolver.insert(ChatRoom.CONTENT_URI, message(id, 7, 0, 0));
        }
        resolver.insert(ChatRoom.CONTENT_URI, message(6, 7, 1, 0));   // deleted
        resolver.insert(ChatRoom.CONTENT_URI, message(7, 7, 0, 2));   // rejected event
        resolver.insert(ChatRoom.CONTENT_URI, message(8, 9, 0, 0));   // another room
        // Because id 3 is inserted again and replaces the first row, room 7 holds 7 rows: ids 1 to
        // 7, with 5 of them visible.
        resolver.insert(ChatRoom.CONTENT_URI, message(3, 7, 0, 0));   // same id replaces
        // ChatActivity's message query: newest first, the page limit appended to the sort order
        String selection = "group_id = ? AND deleted = ? AND event_reply != ? ";
        String[] args = {"7", "0", "2"};
        // As in ChatActivity, "LIMIT 3" rides on the sort-order string, so the provider must pass
        // the sort order through unchanged.
        Cursor c = resolver.query(ChatRoom.CONTENT_URI, ChatRoom.PROJECTION, selection, args, "_id DESC  LIMIT 3");
        List<String> contents = new ArrayList<>();
        while (c.moveToNext()) {
            contents.add(c.getString(c.getColumnIndex("content")));
        }
        c.close();
        // Rows 6 (deleted) and 7 (event_reply 2) are filtered out, so the newest three visible
        // rows are 5, 4 and 3.
        assertEquals(java.util.Arrays.asList("m5", "m4", "m3"), contents);
        // The same selection with count(*) as the projection counts every visible row, ignoring
        // the page limit.
        Cursor count = resolver.query(ChatRoom.CONTENT_URI, new String[]{"count(*)"}, selection, args, null);
        count.moveToFirst();
        assertEquals(5, count.getInt(0));
        count.close();
        // Deleting by room alone also removes the deleted and rejected rows: 5 + 1 + 1 = 7.
        assertEquals(7, resolver.delete(ChatRoom.CONTENT_URI, "group_id = ?", new String[]{"7"}));
        // a pending message sent from the phone has no id yet: the provider gives it one
        ContentValues pending = message(0, 9, 0, 0);
        pending.remove(ChatRoom.Columns.CHAT_HISTORY_ID.getName());
        assertTrue(resolver.insert(ChatRoom.CONTENT_URI, pending) != null);
    }

    @Test
    public void multipartUploadCarriesTheFileAndTextFields() throws Exception {
        // Signing in first gives AppConfig an access token to send as a form field.
        signIn(member("ann"));
        File file = new File(phone.app().getCacheDir(), "photo.png");
        // The bytes include a zero and values above 0x7f, so any text re-encoding on the way would
        // make the comparison below fail.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        Files.write(file.toPath(), bytes);
        List<NameValuePair> fields = new ArrayList<>();
        fields.add(new BasicNameValuePair("access_token", com.fw.luvline.utils.AppConfig.getAccessToken()));
        fields.add(new BasicNameValuePair("fileName", "temp.png"));
        // A one-element array lets the anonymous listeners store the reply for the test to read.
        final String[] reply = new String[1];
        FWApi.get().postUploadRequest(FWApi.Apis.insertImage.getApiUrlWithoutAppendCurrentTimeMillis(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        reply[0] = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reply[0] = "error " + error;
                    }
                }, file, fields);
        // Settling runs Volley's queued request and delivers the reply to a listener before it is
        // parsed.
        phone.settle();
        JsonObject json = JsonParser.parseString(reply[0]).getAsJsonObject();
        assertEquals("success", json.get("status").getAsString());
        String url = json.getAsJsonObject("image").get("org").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            // The file served back at the "org" URL must match the uploaded bytes exactly.
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void endlessScrollAsksForTheNextPageOnceNearTheEnd() {
        final List<Integer> asked = new ArrayList<>();
        EndlessScrollListener l = new EndlessScrollListener(1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                asked.add(page);
            }
        };
        AbsListView list = new android.widget.ListView(phone.app());
        l.onScroll(list, 0, 5, 20);    // page 1 arrived, far from the end
        l.onScroll(list, 16, 4, 20);   // near the end: page 2
        l.onScroll(list, 16, 4, 20);   // still loading page 2: nothing more
        l.onScroll(list, 30, 5, 40);   // page 2 arrived, at the end: page 3
        l.onScroll(list, 0, 5, 10);    // list cleared for a new search: counting restarts
        l.onScroll(list, 6, 4, 10);
        // Page 2 is asked for near the end of 20 items. A repeat while loading is ignored. Growth
        // to 40 ends the load, so page 3 follows. A drop to 10 items restarts counting, so page 2
        // is asked for again.
        assertEquals(java.util.Arrays.asList(2, 3, 2), asked);
    }
}
