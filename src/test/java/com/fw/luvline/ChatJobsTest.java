package com.fw.luvline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.ChatSettingActivity;
import com.fw.luvline.activity.CreateNewChatRoomActivity;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.activity.GiftSendTargetActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.model.Chat;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.server.Store.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Chat: rooms, new chats, messages, history, photos and files, room settings. */
public class ChatJobsTest extends AppTestBase {

    /** A phone used by touch is in touch mode: lists keep no selected row when they scroll. */
    @Before
    public void touchMode() {
        // JUnit runs this after the superclass's startServer. It is set on the instrumentation,
        // not on one view, so it applies to the whole test.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void roomListComesFromServerSearchesByTitleAndFollowsNews() throws Exception {
        // Only ann is signed in on the phone; bob and cat exist just in the server store.
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        Member cat = member("cat");
        // Bob's message gives ann a room before the list screen opens, so its first load already
        // has a row.
        say(bob, oneToOne(bob, ann), "hello ann");
        openChatList();
        // until returns all shown texts once the message appears, so finding "bob" too ties the
        // room row to its partner's name.
        assertTrue(until("hello ann").contains("bob"));

        // A filter of "zz" matches no room, leaving the empty-list text. "bo" brings bob's room
        // back.
        phone.menu("action_search_chatroom");
        phone.type("search_src_text", "zz");
        assertFalse(phone.texts().contains("bob"));
        assertTrue(phone.texts().contains("No chats yet"));
        phone.type("search_src_text", "bo");
        assertTrue(phone.texts().contains("bob"));
        // Clearing the filter restores every room, so the following checks for news see the whole
        // list.
        phone.type("search_src_text", "");

        // another member's new room and new message show up without a reload
        call(cat, "chat/newChatRoom", "targets[0]", "" + ann.id, "title", "Weekend plans");
        // Cat's room arrives only by the list's poll, so this waits instead of reading the texts
        // once.
        until("Weekend plans");
        say(bob, oneToOne(bob, ann), "are you there?");
        until("are you there?");
    }

    @Test
    public void newChatWithOneFriendOpensTheirRoomWithMoreMakesAGroup() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        Member cat = member("cat");
        // Ann's friend set in the store gets bob and cat, which is what fills the pick-friends
        // list.
        friends(ann, bob, cat);
        openChatList();
        phone.menu("action_addchatroom");
        assertEquals(CreateNewChatRoomActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("bob") && phone.texts().contains("cat"));

        // Row 0 is bob here; with one friend ticked, the confirm menu opens a one-to-one room and
        // not a group.
        tick(0);
        phone.menu("action_chatroom_addnewmember");
        assertEquals(ChatActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("bob"));
        // rooms returns newest first, so get(0) is the room just made; from bob's side its title
        // is ann's name.
        JsonObject single = rooms(bob).get(0).getAsJsonObject();
        assertEquals(1, single.get("is_single").getAsInt());
        assertEquals("ann", single.get("title").getAsString());

        phone.back();
        phone.menu("action_addchatroom");
        phone.type("search_src_text", "zz");
        // The adapter count, not the texts, proves the "zz" filter left no rows.
        assertEquals(0, ((ListView) phone.view("listview")).getAdapter().getCount());
        phone.type("search_src_text", "ca");
        assertFalse(phone.texts().contains("bob"));
        // The filter is cleared before ticking, so rows 0 and 1 are again bob and cat.
        phone.type("search_src_text", "");
        tick(0);
        tick(1);
        phone.menu("action_chatroom_addnewmember");
        assertEquals(ChatActivity.class, phone.current().getClass());
        // Two ticks make a group whose title joins the picked names with ", "; the server records
        // ann as its owner.
        assertTrue(phone.texts().contains("bob, cat"));
        JsonObject group = rooms(cat).get(0).getAsJsonObject();
        assertEquals("bob, cat", group.get("title").getAsString());
        assertEquals(0, group.get("is_single").getAsInt());
        assertEquals(ann.id, group.get("owner_id").getAsInt());
    }

    @Test
    public void chatSendsAndReceivesMessages() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "hello ann");
        openChat();
        assertTrue(until("hello ann").contains("bob"));
        // a one-to-one room shows no avatar beside the partner's messages
        ListView list = (ListView) phone.view("chat_list_view");
        int avatars = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row layout without the avatar view gives null, and that counts as no avatar.
            View avatar = list.getChildAt(i).findViewById(R.id.chat_msg_target_img);
            avatars += avatar != null && avatar.isShown() ? 1 : 0;
        }
        assertEquals(0, avatars);

        phone.type("chat_input_text", "hi bob");
        phone.tap("chat_input_send");
        // An empty input after the tap shows the text was taken for sending.
        assertEquals("", ((EditText) phone.view("chat_input_text")).getText().toString());
        // messages is newest first from bob's side, so get(0) is ann's reply.
        assertEquals("hi bob", messages(bob, room).get(0).getAsJsonObject().get("content").getAsString());

        say(bob, room, "how are you?");
        until("how are you?");
        // After the next poll brings bob's message, ann's own "hi bob" must still appear in
        // exactly one row.
        assertEquals(1, count(shown(), "hi bob"));
    }

    @Test
    public void chatPagesThroughOlderMessagesFromServerThenFromThePhone() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        // 45 messages are more than one page, so older pages must be fetched by scrolling up.
        for (int i = 1; i <= 45; i++) {
            say(bob, room, "m" + i);
        }
        openChat();
        // the poll brings the newest page; scrolled to the top, older pages come by chat/getPrevChat
        for (int i = 0; i < 10 && !shown().contains("m1"); i++) {
            ((ListView) phone.view("chat_list_view")).setSelection(0);
            phone.settle();
        }
        List<String> seen = shown();
        assertTrue(seen.contains("m1") && seen.contains("m45"));
        // m1 to m45 are all distinct, so 45 distinct contents means every message was shown.
        assertEquals(45, new HashSet<>(seen).size());

        // opened again, the phone's own rows page in first
        phone.back();
        // Reopening the room loads it again, this time with rows the phone has already stored.
        phone.tap("listview", 0);
        for (int i = 0; i < 10 && !shown().contains("m1"); i++) {
            ((ListView) phone.view("chat_list_view")).setSelection(0);
            phone.settle();
        }
        // Exactly 45 rows means the stored rows and the server's pages met without duplicates.
        assertEquals(45, shown().size());
    }

    @Test
    public void emojiPanelOpensTypesAnEmojiAndClosesOnBack() throws Exception {
        Member ann = signIn(member("ann"));
        Member cy = member("cy");
        say(cy, oneToOne(cy, ann), "hi");
        openChat();
        // The emoji button shows the emojicons panel and its grid.
        phone.tap("chat_input_emoj");
        assertEquals(View.VISIBLE, phone.view("emojicons").getVisibility());
        ListAdapter grid = ((android.widget.GridView) phone.view("Emoji_GridView")).getAdapter();
        assertNotNull(grid);
        // Tapping the first grid cell must put at least one character into the input.
        phone.tap("Emoji_GridView", 0);
        assertTrue(((EditText) phone.view("chat_input_text")).getText().length() > 0);
        // Back first closes the open panel; the chat screen stays current.
        phone.back();
        assertEquals(ChatActivity.class, phone.current().getClass());
        assertEquals(View.GONE, phone.current().findViewById(R.id.emojicons).getVisibility());
    }

    @Test
    public void photoAndFileSentInAChatShowOnBothSides() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "send me the plan");
        openChat();
        until("send me the plan");

        // The album picture is an 80×60 solid-colour PNG in a new temp directory.
        File photo = picture();
        // This registers the picked file as the answer whenever the app starts ACTION_PICK.
        phone.answer(Intent.ACTION_PICK, i -> new Intent().setData(Uri.fromFile(photo)));
        phone.tap("chat_input_camera");
        // Row 1 of the attach dialog leads to ACTION_PICK in this test; row 2 leads to
        // ACTION_GET_CONTENT.
        phone.choose(1);
        JsonObject image = messages(bob, room).get(0).getAsJsonObject();
        assertEquals("image", image.get("type").getAsString());
        // The message's image field is a URL. Downloading it proves the upload reached the server
        // with content.
        assertTrue(fetch(image.get("image").getAsString()).length > 0);
        // The image row is found by its Chat type, since it carries no text to match.
        untilShown("image");

        File doc = new File(Files.createTempDirectory("docs").toFile(), "plan.pdf");
        // The file's bytes are known text, so the download can be compared exactly.
        Files.write(doc.toPath(), "%PDF-1.4 the plan".getBytes(StandardCharsets.UTF_8));
        phone.answer(Intent.ACTION_GET_CONTENT, i -> new Intent().setData(Uri.fromFile(doc)));
        phone.tap("chat_input_camera");
        phone.choose(2);
        JsonObject file = messages(bob, room).get(0).getAsJsonObject();
        assertEquals("file", file.get("type").getAsString());
        // A file message keeps the file's name as content and its download URL in the image field.
        assertEquals("plan.pdf", file.get("content").getAsString());
        assertEquals("%PDF-1.4 the plan", new String(fetch(file.get("image").getAsString()), StandardCharsets.UTF_8));
        // The phone's row for the file shows that download URL as text.
        until(file.get("image").getAsString());
    }

    @Test
    public void advertBannerOpensItsPageOrItsEvent() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        say(bob, oneToOne(bob, ann), "hi");
        openChat();
        // The advert banner is visible as soon as the chat opens.
        assertEquals(View.VISIBLE, phone.view("chat_adv_content").getVisibility());
        phone.tap("chat_adv_img");
        // outside holds intents the app sent out of itself; the last one is the banner's web page.
        Intent page = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.example.com/weekend-parties", page.getDataString());

        // the next advert the server shows is an event's
        phone.back();
        phone.tap("listview", 0);
        // The second time the room opens the server's advert is an event, so the same tap opens
        // the event screen with its id.
        phone.tap("chat_adv_img");
        assertEquals(EventDetailActivity.class, phone.current().getClass());
        assertEquals("1", phone.current().getIntent().getStringExtra("EXTRA_EVENT_ITEM_ID"));
    }

    @Test
    public void roomSettingsRenamePictureMembersBlockAndLeave() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        Member cat = member("cat");
        Member dan = member("dan");
        friends(ann, bob, cat, dan);
        // Ann makes the group on the server herself, so it is her only room and openChat opens it.
        call(ann, "chat/newChatRoom", "targets[0]", "" + bob.id, "targets[1]", "" + cat.id, "title", "bob, cat");
        openChat();
        phone.menu("action_chatroom_setting");
        assertEquals(ChatSettingActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("bob, cat") && phone.texts().contains("cat"));

        phone.tap("chatroom_setting_btn_edit_name");
        phone.type("inputbox", "Rooftop crew");
        phone.menu("action_save");
        assertTrue(phone.texts().contains("Rooftop crew"));
        // Bob's list on the server must carry the new name, not just ann's screen.
        assertEquals("Rooftop crew", rooms(bob).get(0).getAsJsonObject().get("title").getAsString());

        File photo = picture();
        phone.answer(Intent.ACTION_PICK, i -> new Intent().setData(Uri.fromFile(photo)));
        phone.tap("chatroom_setting_btn_edit_img");
        // Row 1 answers with the album picture. Uploading it keeps the settings screen open.
        phone.choose(1);
        assertEquals(ChatSettingActivity.class, phone.current().getClass());
        String thumbnail = rooms(bob).get(0).getAsJsonObject().get("thumbnail").getAsString();
        // The room's thumbnail URL must download to a non-empty picture.
        assertTrue(fetch(thumbnail).length > 0);

        phone.menu("action_chatroom_addnewmember");
        // The add-member picker leaves out current members, so bob is not offered.
        assertFalse(phone.texts().contains("bob"));
        // With bob and cat left out, dan is the only friend, so row 0 is dan.
        tick(0);
        phone.menu("action_chatroom_addnewmember");
        assertEquals(ChatSettingActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("dan"));
        // The room name must fill exactly one whole line of the screen's texts, not one per
        // change.
        assertEquals(1, count(lines(), "Rooftop crew"));
        assertEquals("Rooftop crew", rooms(dan).get(0).getAsJsonObject().get("title").getAsString());

        // After this tap and going back, bob is gone from the list and the server answers
        // NOT_MEMBER for him.
        phone.tap("friend_list_invite");
        phone.back();
        assertFalse(phone.texts().contains("bob"));
        // The fresh store gives ann's group id 1, which is why groupID is "1".
        assertEquals("NOT_MEMBER", call(bob, "chat/chatRoomDetail", "groupID", "1").get("msg").getAsString());

        phone.tap("chatroom_setting_btn_block");
        // dialog_p_btn is the confirm dialog's positive button. Without it nothing is blocked.
        phone.tap("dialog_p_btn");
        assertEquals("Unblock", ((TextView) phone.view("chatroom_setting_btn_block")).getText().toString());
        // The server's roomInfo must show the block too, not just the relabelled button.
        assertEquals(1, call(ann, "chat/chatRoomDetail", "groupID", "1").getAsJsonObject("roomInfo").get("block").getAsInt());

        phone.tap("chatroom_setting_btn_del");
        phone.tap("dialog_p_btn");
        // Leaving the last room goes back to the home screen, whose chat list is now empty.
        assertEquals(HomeActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("No chats yet"));
        assertEquals("NOT_MEMBER", call(ann, "chat/chatRoomDetail", "groupID", "1").get("msg").getAsString());
    }

    @Test
    public void chatTitleFollowsARoomRename() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        Member cat = member("cat");
        // The newChatRoom reply's room_id is used so bob and cat can speak in that room.
        int room = call(ann, "chat/newChatRoom", "targets[0]", "" + bob.id, "targets[1]", "" + cat.id, "title", "bob, cat").get("room_id").getAsInt();
        say(bob, room, "hi all");
        say(cat, room, "hi");
        openChat();
        until("hi all");
        phone.menu("action_chatroom_setting");
        phone.tap("chatroom_setting_btn_edit_name");
        phone.type("inputbox", "Rooftop crew");
        phone.menu("action_save");
        phone.back();
        assertEquals(ChatActivity.class, phone.current().getClass());
        // The chat screen learns the new name only by polling, so this waits up to 30 settles for
        // the title.
        for (int i = 0; i < 30 && !"Rooftop crew".equals(title()); i++) {
            phone.settle();
        }
        assertEquals("Rooftop crew", title());
    }

    @Test
    public void tappingTheGroupSettingsHeaderKeepsTheSettingsOpen() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        Member cat = member("cat");
        call(ann, "chat/newChatRoom", "targets[0]", "" + bob.id, "targets[1]", "" + cat.id, "title", "bob, cat");
        openChat();
        phone.menu("action_chatroom_setting");
        // Row 0 of the settings list is its header. Tapping it must leave the settings screen
        // current.
        phone.tap("chatroom_setting_listview", 0);
        assertEquals(ChatSettingActivity.class, phone.current().getClass());
    }

    @Test
    public void longPressBlocksThenDeletesARoom() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "hello ann");
        openChatList();
        until("hello ann");

        // A long press on the room opens a menu dialog; choose(0) is block, confirmed by the
        // dialog's positive button.
        phone.longTap("listview", 0);
        phone.choose(0);
        phone.tap("dialog_p_btn");
        assertEquals(1, rooms(ann).get(0).getAsJsonObject().get("block").getAsInt());
        phone.longTap("listview", 0);
        // The same menu now offers Unblock, so it follows the room's block state.
        assertTrue(phone.texts().contains("Unblock"));

        // Row 1 deletes the room, again after confirming.
        phone.choose(1);
        phone.tap("dialog_p_btn");
        assertTrue(phone.texts().contains("No chats yet"));
        assertEquals("NOT_MEMBER", call(ann, "chat/chatRoomDetail", "groupID", "" + room).get("msg").getAsString());
    }

    @Test
    public void fromAChatSendThePartnerAGiftOrOpenTheirProfile() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        say(bob, oneToOne(bob, ann), "hello ann");
        openChat();
        until("hello ann");
        // the partner is known from their messages on the phone
        phone.back();
        // Reopening the room lets the menus find bob from the messages stored on the phone.
        phone.tap("listview", 0);

        phone.menu("action_chatroom_sendgift");
        assertEquals(GiftSendTargetActivity.class, phone.current().getClass());
        // The gift screen gets bob's id and name as string extras.
        assertEquals("" + bob.id, phone.current().getIntent().getStringExtra("EXTRA_MEMBER_ID"));
        assertEquals("bob", phone.current().getIntent().getStringExtra("EXTRA_MEMBER_NAME"));

        phone.back();
        // img_txt_container is the action bar title area; tapping it opens bob's profile.
        phone.tap("img_txt_container");
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
        assertEquals("" + bob.id, phone.current().getIntent().getStringExtra("EXTRA_PEARSON_ITEM_ID"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aSecondMessageWithinASecondIsRefusedAndKept() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "hello ann");
        openChat();
        until("hello ann");
        // Text is set and clicked on the views directly, with no settle between, so the second
        // send comes within a second of the first.
        EditText input = (EditText) phone.view("chat_input_text");
        input.setText("one");
        phone.view("chat_input_send").performClick();
        input.setText("two");
        phone.view("chat_input_send").performClick();
        // The refused send sets an error on the input and keeps "two" there for another try.
        assertEquals("You are sending messages too fast.", String.valueOf(input.getError()));
        assertEquals("two", input.getText().toString());
        // "one" reaches the server before "two" is sent again; the limit reads the wall clock
        phone.settle();
        // A real one-second sleep is needed, since settling does not move the wall clock the limit
        // reads.
        Thread.sleep(1000);
        phone.tap("chat_input_send");
        // Newest first: "two" got through on the retry and "one" was kept before it.
        assertEquals("two", messages(bob, room).get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("one", messages(bob, room).get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void pollsDeliverEachMessageOnceAndKeepTheNewestAsCursor() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "first");
        openChat();
        until("first");
        phone.type("chat_input_text", "mine");
        phone.tap("chat_input_send");
        // Three messages arrive at once, so a single poll may bring them together.
        for (int i = 1; i <= 3; i++) {
            say(bob, room, "burst " + i);
        }
        until("burst 3");
        List<String> seen = shown();
        assertEquals(new HashSet<>(seen).size(), seen.size());
        // Five rows: "first", "mine" and the three bursts, each exactly once.
        assertEquals(5, seen.size());
        JsonObject newest = messages(bob, room).get(0).getAsJsonObject();
        // The phone keeps the newest message's updated_date per room as its cursor for the next
        // poll.
        assertEquals(newest.get("updated_date").getAsString(), AppConfig.getLastUpdateDateChatRoom("" + room));
    }

    @Test
    public void blockedRoomHidesInputAndTakesNoMessages() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "hello ann");
        // Ann blocks the room before opening it, so the chat screen starts blocked.
        call(ann, "chat/block", "groupID", "" + room);
        openChat();
        // A blocked room hides the whole input bar.
        assertEquals(View.GONE, phone.current().findViewById(R.id.chat_input).getVisibility());
        assertEquals("BLOCKED", call(ann, "chat/send", "groupID", "" + room, "message", "x").get("msg").getAsString());
        // Block stops sends from both members, not just from the one who blocked.
        assertEquals("BLOCKED", call(bob, "chat/send", "groupID", "" + room, "message", "x").get("msg").getAsString());
    }

    @Test
    public void deletedRoomLosesItsMessagesAndComesBackWithANewOne() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = oneToOne(bob, ann);
        say(bob, room, "hello ann");
        openChat();
        until("hello ann");
        phone.back();
        phone.longTap("listview", 0);
        phone.choose(1);
        phone.tap("dialog_p_btn");
        assertTrue(phone.texts().contains("No chats yet"));
        // The phone's local ChatRoom table must also be empty, not just the list on screen.
        android.database.Cursor rows = phone.app().getContentResolver().query(
                com.fw.luvline.data.provider.Chat_Content.ChatRoom.CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();

        // Bob writes to the deleted room's id again; ann's list gets the room back with bob as
        // partner.
        say(bob, room, "still there?");
        assertTrue(until("still there?").contains("bob"));
    }

    // ---------------------------------------------------------------- helpers

    /** Home side menu → Chat room. */
    private Activity openChatList() {
        phone.launch();
        phone.menu("home");
        // Row 2 of the side menu is the chat room list, as the javadoc says.
        return phone.tap("list_slidermenu", 2);
    }

    /** The chat list's first room, once the list poll has brought it. */
    private Activity openChat() {
        openChatList();
        // Up to 60 settles while the list is empty, since the list poll may take several rounds.
        for (int i = 0; i < 60 && ((ListView) phone.view("listview")).getAdapter().getCount() == 0; i++) {
            phone.settle();
        }
        return phone.tap("listview", 0);
    }

    /** Settles until this text shows (long-poll replies come when they come); the texts shown. */
    private String until(String text) {
        // Up to 30 settles; the failure message carries every shown text to show what was on
        // screen.
        for (int i = 0; i < 30 && !phone.texts().contains(text); i++) {
            phone.settle();
        }
        assertTrue("not shown: " + text + " in\n" + phone.texts(), phone.texts().contains(text));
        return phone.texts();
    }

    /** Settles until the chat holds a row of this type. */
    private void untilShown(String type) {
        // Rows are checked before each settle, so a row already there returns at once.
        for (int i = 0; i < 30; i++) {
            for (Chat chat : chats()) {
                if (type.equals(chat.type)) {
                    return;
                }
            }
            phone.settle();
        }
        throw new AssertionError("no " + type + " row");
    }

    private List<Chat> chats() {
        ListAdapter adapter = ((ListView) phone.view("chat_list_view")).getAdapter();
        List<Chat> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are left out. The cast assumes every other item is a Chat.
            if (adapter.getItem(i) != null) {
                out.add((Chat) adapter.getItem(i));
            }
        }
        return out;
    }

    /** The texts of the chat's message rows, oldest first (as scrolling through them shows). */
    private List<String> shown() {
        // Contents are kept in adapter order, one for each Chat row.
        List<String> out = new ArrayList<>();
        for (Chat chat : chats()) {
            out.add(chat.content);
        }
        return out;
    }

    /** The chat screen's title in its action bar. */
    private String title() {
        return ((TextView) phone.view("img_txt_container_txt")).getText().toString();
    }

    private List<String> lines() {
        List<String> out = new ArrayList<>();
        // The screen's texts are split into lines so count can match whole lines.
        for (String line : phone.texts().split("\n")) {
            out.add(line);
        }
        return out;
    }

    private static int count(List<String> list, String value) {
        int n = 0;
        for (String s : list) {
            // Only exact matches count, so a longer line containing the value is not counted.
            n += s.equals(value) ? 1 : 0;
        }
        return n;
    }

    /** Ticks the friend of row N in a pick-friends list. */
    private void tick(int row) {
        ListView list = (ListView) phone.view("listview");
        // row is an adapter position. Subtracting the first visible position gives the child
        // index, so the row must be on screen.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.view_select_chat_item_cb).performClick();
        phone.settle();
    }

    private void friends(Member me, Member... others) {
        for (Member m : others) {
            // The friendship is stored one way only: others join me's set, and me's set is created
            // on first use.
            server.store.friends.computeIfAbsent(me.id, k -> new HashSet<>()).add(m.id);
        }
    }

    /** A picture in the phone's album. */
    private static File picture() throws Exception {
        File f = new File(Files.createTempDirectory("album").toFile(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // the other side of a chat, as another member's phone reaches the server

    private int oneToOne(Member from, Member to) throws Exception {
        // From the from member's side, searchByMember returns the id of the one-to-one room with
        // to.
        return call(from, "chat/searchByMember", "member_id", "" + to.id).get("group_id").getAsInt();
    }

    private void say(Member from, int room, String text) throws Exception {
        // A refused send fails the test here, not at a later wait.
        assertEquals("success", call(from, "chat/send", "groupID", "" + room, "message", text).get("status").getAsString());
    }

    /** The member's rooms, newest first. */
    private JsonArray rooms(Member m) throws Exception {
        return call(m, "chat/getChatRoom", "last_date", "").getAsJsonArray("list");
    }

    /** The room's newest messages as the member's phone gets them, newest first. */
    private JsonArray messages(Member m, int room) throws Exception {
        return call(m, "chat/getChat", "last_date", "", "group_id", "" + room).getAsJsonArray("list");
    }

    private static byte[] fetch(String url) throws Exception {
        // A plain GET; getInputStream throws IOException for an error status, failing the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
