/*
 * Checks the home screen's side menu and badges, the notifications list, chat pushes, location
 * uploads and the app update offer, by driving the app with the base class's phone and seeding the
 * server's store. Other members act only through server calls made by as and send, so the app sees
 * their likes, friend requests, gifts and messages as server data. Push tests find the device
 * registered for a member in the store and deliver a message through GoogleCloudMessaging. They
 * then read the banner dialog or the posted notifications through Robolectric. Location tests use
 * the PlaceGeocoder shadow, whose static place table is cleared before each test.
 */
package com.fw.luvline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.luvline.AppDriver.PlaceGeocoder;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.fragments.FragmentFindFriend;
import com.fw.luvline.ui.RoundedAvatarDrawable;
import com.fw.luvline.utils.NotificationHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.Store.Member;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home side menu, badges, notifications, push messages, location and app update. */
public class HomeJobsTest extends AppTestBase {

    @Before
    public void noPlacesYet() {
        // sPlaces is static and outlives a test, so places registered by one test must not reach
        // the next.
        PlaceGeocoder.sPlaces.clear();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void sideMenuShowsMeAndBackGoesToFindFriendThenAsksToQuit() throws Exception {
        Member ann = signIn(member("ann"));
        ann.point = 25;
        // Ann's picture is an uploaded 8x8 PNG, which gives the menu header an image to load.
        ann.profilePic = server.saveUpload(png(), "ann.png");
        HomeActivity home = (HomeActivity) phone.launch();
        phone.menu("home");
        ImageView picture = (ImageView) phone.view("menu_header_img");
        // The image loads asynchronously, so settling repeats up to ten times until the header's
        // drawable becomes the rounded avatar.
        for (int i = 0; i < 10 && !(picture.getDrawable() instanceof RoundedAvatarDrawable); i++) {
            phone.settle();
        }
        assertTrue(picture.getDrawable() instanceof RoundedAvatarDrawable);
        assertEquals("ann", ((TextView) phone.view("menu_header_txt")).getText().toString());
        assertTrue(phone.texts().contains("25 points"));

        // From row 2, back returns to the find-friend fragment rather than leaving the app.
        phone.tap("list_slidermenu", 2);
        phone.back();
        assertEquals(FragmentFindFriend.class, shownFragment(home));
        phone.back();
        assertTrue(phone.texts().contains("Do you want to quit?"));
        // button2 is the dialog's negative button; the dialog closes and home stays in front.
        phone.tap("button2");
        assertNull(phone.dialog());
        assertEquals(home, phone.current());
    }

    @Test
    public void menuBadgesFollowTheServerEveryTenSecondsWhileOpen() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        phone.launch();
        as(bob, "target/like", "id", ann.id);
        send(bob, ann, "hi ann");
        phone.menu("home");
        // A like and a message from bob give the notifications row (1) and the chats row (2) a
        // count of 1 each.
        assertEquals("1", badge(1));
        assertEquals("1", badge(2));

        as(bob, "target/beAFriend", "id", ann.id);
        ann.point = 40;
        // The friend request makes 2 notifications, and the badge shows it only once the
        // ten-second refresh has run.
        phone.advance(Duration.ofSeconds(10));
        assertEquals("2", badge(1));
        phone.tap("list_slidermenu", 1);
        // The notifications page shows the point total set on the server.
        assertTrue(phone.texts().contains("40 points"));
    }

    @Test
    public void myNotificationsShowWhatOthersDidAndOpenIt() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        bob.point = 100;
        as(bob, "target/like", "id", ann.id);
        as(bob, "gift/sendGift", "giftID", 1, "targetID", ann.id);
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", 1);
        // Newest first: the gift, sent after the like, is on top.
        assertEquals(List.of("bob sent you a gift: Red Rose", "bob likes you"), rows());

        phone.tap("notification_pull_to_refresh_listview", 0);
        assertTrue(phone.texts().contains("Red Rose"));
        phone.back();
        // Row 1, the like, opens bob's profile.
        phone.tap("notification_pull_to_refresh_listview", 1);
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("bob"));
    }

    @Test
    public void chatPushInFrontShowsBannerThatOpensTheRoom() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = send(bob, ann, "hi ann");
        phone.launch();
        // With the app in front, the push shows a banner dialog, and tapping its text opens bob's
        // room.
        assertTrue(push(ann, room, "bob: hi ann"));
        assertNotNull(phone.dialog());
        assertTrue(phone.texts().contains("bob: hi ann"));
        phone.tap("view_notification_text");
        assertEquals(ChatActivity.class, phone.current().getClass());
        assertTrue(phone.waitFor("hi ann"));
    }

    @Test
    public void chatPushInBackgroundPostsNotificationThatOpensTheRoom() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        int room = send(bob, ann, "hi ann");
        phone.launch();
        // Home sends the app to the background, so the chat push is posted as a system
        // notification under NOTIFICATION_ID.
        phone.home();
        push(ann, room, "bob: hi ann");
        Notification n = notification(NotificationHelper.NOTIFICATION_ID);
        assertEquals("bob: hi ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        phone.tapNotification(NotificationHelper.NOTIFICATION_ID);
        assertEquals(ChatActivity.class, phone.current().getClass());
        assertTrue(phone.waitFor("hi ann"));
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void myLocationIsUploadedWithGeocodedCity() {
        Member ann = signIn(member("ann"));
        PlaceGeocoder.place(22.28, 114.16, "Hong Kong");
        // One place is registered; the device's fix is slightly off it and is still named Hong
        // Kong.
        phone.location(22.30, 114.17);
        phone.launch();
        assertEquals(22.30, ann.lat, 1e-6);
        assertEquals(114.17, ann.lng, 1e-6);
        assertEquals("Hong Kong", ann.city);
        // The country comes from the device locale, not from the geocoder.
        assertEquals(phone.app().getResources().getConfiguration().locale.getCountry(), ann.country);
    }

    @Test
    public void newerAppVersionOffersTheUpdateAndHandsItToTheInstaller() throws Exception {
        byte[] apk = "a newer luvline".getBytes(StandardCharsets.UTF_8);
        // A server version of 2 with an uploaded file as its link makes the launch offer an
        // update.
        server.store.settings.addProperty("android_version", 2);
        server.store.settings.addProperty("android_link", server.saveUpload(apk, "luvline.apk"));
        phone.launch();
        assertTrue(phone.texts().contains("A new version of the app is available. Update now?"));
        // button1 accepts; the download is handed outside the app as an install intent through the
        // update file provider.
        phone.tap("button1");
        Intent install = phone.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.fw.luvline.updatefileprovider", install.getData().getAuthority());
        // The file is named by the last segment of the content URI in the external cache dir, and
        // its bytes must equal the upload.
        File downloaded = new File(phone.app().getExternalCacheDir(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(downloaded.toPath()));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void notificationsPageByMinIdRefreshByPullAndReadingClearsTheCounts() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        // Twelve likes from m1 to m12 give 12 notifications; the badge caps the count at "9+".
        for (int i = 1; i <= 12; i++) {
            as(member("m" + i), "target/like", "id", ann.id);
        }
        send(bob, ann, "hi ann");
        phone.launch();
        phone.menu("home");
        assertEquals("9+", badge(1));
        assertEquals("1", badge(2));
        phone.tap("list_slidermenu", 1);
        List<String> rows = rows();
        // The first page holds 10 rows, newest first: m12 down to m3.
        assertEquals(10, rows.size());
        assertEquals("m12 likes you", rows.get(0));
        assertEquals("m3 likes you", rows.get(9));

        // Scrolling to the last row loads the older page, which holds only m2 and m1, for 12 in
        // all.
        phone.scroll("notification_pull_to_refresh_listview", 9);
        assertEquals(12, rows().size());
        assertEquals("m1 likes you", rows().get(11));

        as(bob, "target/beAFriend", "id", ann.id);
        phone.scroll("notification_pull_to_refresh_listview", 0);
        // After bob's friend request, pulling from the top reloads the first page of 10 with the
        // request on top.
        phone.pull("ptr_layout");
        assertEquals(10, rows().size());
        assertEquals("bob added you as a friend", rows().get(0));
        phone.scroll("notification_pull_to_refresh_listview", 9);
        // Paging again gives 13 distinct rows, the 12 likes and the request, with no row repeated
        // by the reload.
        assertEquals(13, new java.util.HashSet<>(rows()).size());

        phone.menu("home");
        // Opening the notifications page cleared its badge.
        assertEquals("", badge(1));
        phone.tap("list_slidermenu", 2);
        // Opening the first chat and going back clears the chats badge.
        phone.tap("listview", 0);
        phone.back();
        phone.menu("home");
        assertEquals("", badge(2));
    }

    @Test
    public void pullingAnEmptyNotificationListEndsTheRefresh() {
        signIn(member("ann"));
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", 1);
        phone.pull("ptr_layout");
        assertTrue(rows().isEmpty());
        // With no rows to load, the pull still ends and the refresh indicator stops.
        assertFalse(((PullToRefreshLayout) phone.view("ptr_layout")).isRefreshing());
    }

    @Test
    public void pushRules() throws Exception {
        Member ann = signIn(member("ann"));
        Member bob = member("bob");
        Member cid = member("cid");
        int bobRoom = send(bob, ann, "hi ann");
        int cidRoom = send(cid, ann, "hello");
        phone.launch();
        // a general message shows only while the app is in the background
        push(ann, null, "Welcome to the party");
        // With the app in front, a general push posts nothing under NOTIFICATION_ID + 1.
        assertNull(notification(NotificationHelper.NOTIFICATION_ID + 1));
        phone.home();
        push(ann, null, "Welcome to the party");
        push(ann, bobRoom, "bob: hi ann");
        push(ann, cidRoom, "cid: hello");
        // General pushes are posted under NOTIFICATION_ID + 1, while all chat pushes share
        // NOTIFICATION_ID and are summed up: one message in each of two rooms gives "2 new
        // messages in 2 chats".
        Notification general = notification(NotificationHelper.NOTIFICATION_ID + 1);
        assertEquals("Welcome to the party", general.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification chats = notification(NotificationHelper.NOTIFICATION_ID);
        assertEquals("2 new messages in 2 chats", chats.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // the newest room opens; no banner for a message of the room that is open
        phone.tapNotification(NotificationHelper.NOTIFICATION_ID);
        // The notification opens cid's room, the one pushed last.
        assertEquals(cidRoom, ChatActivity.sChatRoomGroupID);
        push(ann, cidRoom, "cid: again");
        // A push for the room that is open shows no banner.
        assertNull(phone.dialog());
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void locationUploadsBigMovesAtOnceTheLatestFixEachMinuteAndNothingInBackground() {
        Member ann = signIn(member("ann"));
        PlaceGeocoder.place(22.28, 114.16, "Hong Kong");
        PlaceGeocoder.place(22.20, 113.55, "Macau");
        phone.location(22.30, 114.17);
        phone.launch();
        phone.location(22.33, 114.19);
        // A small move is not uploaded at once, so the latitude stays 22.30.
        assertEquals(22.30, ann.lat, 1e-6);
        phone.advance(Duration.ofSeconds(60));
        // After a minute the latest fix, 22.33, is uploaded.
        assertEquals(22.33, ann.lat, 1e-6);
        phone.location(22.20, 113.55);
        // A move as far as Macau is uploaded at once, with its geocoded city.
        assertEquals("Macau", ann.city);

        phone.home();
        phone.advance(Duration.ofSeconds(60));
        // In the background, a minute passes and a new fix uploads nothing, so the city stays
        // Macau.
        phone.location(22.30, 114.17);
        assertEquals("Macau", ann.city);
    }

    @Test
    public void updateLaterGoesOnToHome() {
        signIn(member("ann"));
        server.store.settings.addProperty("android_version", 2);
        server.store.settings.addProperty("android_link", server.baseUrl() + "uploads/none.apk");
        phone.launch();
        // button2 declines the update, and the app carries on to home.
        phone.tap("button2");
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    // ------------------------------------------------------------------ helpers

    private static Object shownFragment(HomeActivity home) {
        // The class of the fragment now in the frame container.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass();
    }

    /** The badge on a side menu row (0 is my header), or "" when none shows. */
    private String badge(int row) {
        ListView list = (ListView) phone.view("list_slidermenu");
        // getChildAt counts only visible children, so the row is offset by the first visible
        // position.
        View v = list.getChildAt(row - list.getFirstVisiblePosition());
        TextView badge = (TextView) v.findViewById(R.id.menu_notify);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The texts of my notifications' rows, top first. */
    private List<String> rows() {
        ListView list = (ListView) phone.view("notification_pull_to_refresh_listview");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter, so rows scrolled off screen are read as
            // well.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.notification_list_txt)).getText().toString());
        }
        return rows;
    }

    /** What another member's phone asks of the server; the reply. */
    private JsonObject as(Member m, String path, Object... keyValues) throws Exception {
        JsonObject reply = call(m, path, keyValues);
        // The reply's status must be "success"; the whole reply is the failure message.
        assertEquals(reply.toString(), "success", reply.get("status").getAsString());
        return reply;
    }

    /** Member from sends member to a chat message in their one-to-one room; the room id. */
    private int send(Member from, Member to, String text) throws Exception {
        // Asks the server for from's one-to-one room with to, then posts the text there with a
        // device id made unique by nanoTime.
        int room = as(from, "chat/searchByMember", "member_id", to.id).get("group_id").getAsInt();
        as(from, "chat/send", "message", text, "groupID", room, "msg_type", "msg", "deviceID", "d" + System.nanoTime());
        return room;
    }

    /** The push service delivers a chat message to the device the member's phone registered. */
    private boolean push(Member to, Integer room, String text) {
        String device = null;
        // Finds the device registered for the member; if there are several, the last one iterated
        // wins, and with none the device stays null.
        for (Map.Entry<String, Integer> e : server.store.devices.entrySet()) {
            if (e.getValue() == to.id) {
                device = e.getKey();
            }
        }
        Map<String, String> data = new HashMap<>();
        // Without a room, the push is a general message rather than a chat.
        if (room != null) {
            data.put("group_id", String.valueOf(room));
        }
        data.put("message", text);
        boolean delivered = GoogleCloudMessaging.deliver(phone.app(), device, data);
        // Settling lets the app show the banner or post the notification before the caller checks.
        phone.settle();
        return delivered;
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow returns the notification posted under this id, or null when there
        // is none.
        return shadowOf(nm).getNotification(id);
    }

    private static byte[] png() throws Exception {
        // An 8x8 RGB image, all black, encoded as PNG bytes.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
