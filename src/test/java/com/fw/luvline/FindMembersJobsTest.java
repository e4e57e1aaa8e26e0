package com.fw.luvline;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.FeatureMeActivity;
import com.fw.luvline.activity.GiftSendTargetActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.MemberGiftReceivedActivity;
import com.fw.luvline.activity.PersonDetailActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Finding members (all with the featured strip, top, random, search), feature me, and a member's
 * profile page: friend, like, chat, gift, unlocking a photo. Home opens on Find friend.
 */
public class FindMembersJobsTest extends AppTestBase {

    /** A member ann's grids show: member() gives gender 1 looking for 2, this one the other way. */
    private Store.Member woman(String name) {
        Store.Member m = member(name);
        m.gender = "2";
        m.target = "1";
        return m;
    }

    /** Opens the app as a signed-in ann, on Find friend. */
    private Store.Member openAsAnn(int points) {
        Store.Member ann = signIn(member("ann"));
        ann.point = points;
        assertEquals(HomeActivity.class, phone.launch().getClass());
        return ann;
    }

    private String text(int res) {
        return phone.app().getString(res);
    }

    /** Taps row N of the list to open a member's page, and lets the page build its sections. */
    private void openProfile(String list, int row) {
        assertEquals(PersonDetailActivity.class, phone.tap(list, row).getClass());
        // the page adds its parts one by one, 80 ms apart
        phone.advance(Duration.ofSeconds(1));
    }

    /** The member whose page is open. */
    private String shownMemberId() {
        return phone.current().getIntent().getStringExtra("EXTRA_PEARSON_ITEM_ID");
    }

    /** Uploads a photo to the member's page, as their phone does; the first is the profile picture. */
    private String photo(Store.Member m) throws IOException {
        String token = server.store.issueTokens(m).get("token").getAsString();
        byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n" + token
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.jpg\"\r\n\r\nphoto\r\n--b--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        String org = post("member/insertImage", "multipart/form-data; boundary=b", body)
                .getAsJsonObject("image").get("org").getAsString();
        if (m.profilePic.isEmpty()) {
            m.profilePic = org;
        }
        return org;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void browseAllShowsFeaturedStripAndGridAndOpensProfiles() {
        Store.Member bea = woman("bea");
        bea.featureUntil = System.currentTimeMillis() + 3600_000;
        Store.Member cat = woman("cat");
        member("dan");
        openAsAnn(0);
        String texts = phone.texts();
        assertTrue(texts, texts.contains("cat") && texts.contains("bea"));
        assertFalse("dan is not of the gender ann looks for", texts.contains("dan"));
        // the grid's first cells are its header row: the newest member comes first after it
        assertEquals(PersonDetailActivity.class, phone.tap("gridview", 3).getClass());
        assertEquals("" + cat.id, shownMemberId());
        phone.back();
        // strip row 0 is its spacer: the first featured member is row 1
        assertEquals(PersonDetailActivity.class, phone.tap("hListView", 1).getClass());
        assertEquals("" + bea.id, shownMemberId());
        phone.back();
        woman("eve");
        phone.pull("gridview");
        assertTrue(phone.texts().contains("eve"));
        // the strip's spacer before its first member opens nothing
        assertEquals(HomeActivity.class, phone.tap("hListView", 0).getClass());
    }

    @Test
    public void topListsMostLikedWithPhotosAndRandomRenewsOnPull() throws IOException {
        woman("bea");
        Store.Member cat = woman("cat");
        cat.like = 3;
        photo(cat);
        // the distance in kilometres between the positions the phones sent; bea sent none
        call(cat, "common/updateLocation", "lat", "25.03", "lng", "121.57");
        call(signIn(member("ann")), "common/updateLocation", "lat", "22.30", "lng", "114.17");
        phone.launch();
        phone.tap("tabs", 1);
        String texts = phone.texts();
        assertTrue(texts, texts.indexOf("1st\ncat\n812\n♥") >= 0 && texts.indexOf("2nd\nbea\n♥") >= 0);
        // a row's photo pager: one page per photo, a tap on it opens the member
        assertEquals(PersonDetailActivity.class, phone.tap("recyclerView", 0).getClass());
        assertEquals("" + cat.id, shownMemberId());
        assertTrue(phone.texts().contains("cat\n812\n"));
        phone.back();
        phone.tap("tabs", 2);
        assertFalse(phone.texts().contains("eve"));
        woman("eve");
        phone.pull("gridview");
        assertTrue(phone.texts().contains("eve"));
    }

    @Test
    public void aPullThatFindsNoOneEmptiesTheGrid() {
        Store.Member bea = woman("bea");
        openAsAnn(0);
        assertTrue(phone.texts().contains("bea"));
        // bea is now of ann's own gender: the server finds no one for ann
        bea.gender = "1";
        phone.pull("gridview");
        // only the header row's three cells are left
        assertEquals(3, ((AdapterView<?>) phone.view("gridview")).getCount());
        assertFalse(phone.texts().contains("bea"));
    }

    @Test
    public void tappingATopRowBelowItsPhotoOpensTheMember() {
        Store.Member bea = woman("bea");
        openAsAnn(0);
        phone.tap("tabs", 1);
        RecyclerView top = (RecyclerView) phone.view("recyclerView");
        // a finger on the row's name line, not on its photo
        fingerTap(top.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.findfriend_top_item_name));
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
        assertEquals("" + bea.id, shownMemberId());
    }

    @Test
    public void searchFindsMembersByName() {
        Store.Member bea = woman("bea");
        woman("cat");
        openAsAnn(0);
        phone.menu("action_search");
        phone.type("search_src_text", "BE");
        AdapterView<?> results = (AdapterView<?>) phone.view("search_listview");
        assertEquals(1, results.getCount());
        assertEquals(PersonDetailActivity.class, phone.tap("search_listview", 0).getClass());
        assertEquals("" + bea.id, shownMemberId());
    }

    @Test
    public void featureMePaysPointsShowsCountdownAndPutsMeInTheStrip() {
        woman("bea");
        Store.Member ann = openAsAnn(130);
        assertEquals(FeatureMeActivity.class, phone.tap("features_txt_container").getClass());
        assertTrue(phone.texts().contains("24 hours ( 50 points )"));
        assertEquals(HomeActivity.class, phone.tap("feature_me_second_btn").getClass());
        assertEquals(10, ann.point);
        assertTrue(ann.featureUntil > System.currentTimeMillis() + 71 * 3600_000L);
        assertTrue(phone.texts().contains("10 points\n"));
        // the strip: its spacer and me
        assertEquals(2, ((ViewGroup) phone.view("hListView")).getChildCount());
        assertTrue(phone.texts().startsWith("Luvline\n10 points\nAll\nTop\nRandom\nann\n"));
        phone.tap("features_txt_container");
        // the countdown ticks once a minute; its first tick may show the whole 72 hours
        phone.advance(Duration.ofMinutes(1));
        assertTrue(phone.texts(), phone.texts().contains("Featured for another 71 hours 5"));
    }

    @Test
    public void profileShowsPhotosSectionsAndReceivedGifts() throws IOException {
        Store.Member bea = woman("bea");
        photo(bea);
        photo(bea);
        call(bea, "member/updateSection", "type", "2", "content", "I like hiking");
        Store.Member cat = woman("cat");
        cat.point = 30;
        for (int i = 0; i < 6; i++) {
            call(cat, "gift/sendGift", "giftID", "1", "targetID", "" + bea.id);
        }
        openAsAnn(0);
        openProfile("gridview", 4);
        assertEquals("" + bea.id, shownMemberId());
        assertEquals(2, ((ViewPager) phone.view("gallery")).getAdapter().getCount());
        String texts = phone.texts();
        assertTrue(texts, texts.contains("I like hiking") && texts.contains("Gifts received\nRed Rose"));
        assertEquals(MemberGiftReceivedActivity.class, phone.tap("textview_person_git_more").getClass());
        assertEquals(6, phone.texts().split("Red Rose", -1).length - 1);
    }

    @Test
    public void friendLikeChatAndGiftFromTheProfile() {
        Store.Member bea = woman("bea");
        Store.Member ann = openAsAnn(0);
        phone.tap("gridview", 3);
        phone.tap("action_persondetail_friend");
        assertTrue(phone.texts().startsWith(text(R.string.persondetail_result_friend)));
        assertTrue(server.store.friends.get(ann.id).contains(bea.id));
        phone.back();
        phone.tap("action_persondetail_like");
        assertTrue(phone.texts().startsWith(text(R.string.persondetail_result_like)));
        assertEquals(1, bea.like);
        phone.back();
        assertEquals(ChatActivity.class, phone.tap("action_persondetail_chat").getClass());
        assertTrue(phone.texts().startsWith("bea"));
        phone.back();
        assertEquals(GiftSendTargetActivity.class, phone.tap("action_persondetail_send_gift").getClass());
        phone.back();
        // opening the gift screen leaves the like as the server holds it
        String texts = phone.texts();
        assertTrue(texts, texts.contains(text(R.string.persondetail_unlike)) && texts.contains(text(R.string.persondetail_remove_friend)));
    }

    @Test
    public void unlockingABlurredPhotoSpendsPointsAndShowsIt() throws IOException {
        Store.Member bea = woman("bea");
        photo(bea);
        String second = photo(bea);
        Store.Member ann = openAsAnn(100);
        openProfile("gridview", 3);
        phone.tap("gallery", 1);
        assertTrue(phone.texts().startsWith(text(R.string.buyphoto_title)));
        phone.tap("dialog_p_btn");
        assertEquals(90, ann.point);
        assertEquals(second, shownPhoto("2"));
        phone.back();
        assertTrue(phone.texts().contains("90 points"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void gridAndSearchLoadTwentyMembersAPageAndMoreOnScrolling() {
        for (int i = 0; i < 25; i++) {
            woman("w" + i);
        }
        openAsAnn(0);
        // the grid counts its header row's three cells too
        assertEquals(3 + 20, ((AdapterView<?>) phone.view("gridview")).getCount());
        phone.scrollToEnd("gridview");
        assertEquals(3 + 25, ((AdapterView<?>) phone.view("gridview")).getCount());
        phone.scrollToEnd("gridview");
        assertEquals(3 + 25, ((AdapterView<?>) phone.view("gridview")).getCount());
        phone.menu("action_search");
        phone.type("search_src_text", "w");
        assertEquals(20, ((AdapterView<?>) phone.view("search_listview")).getCount());
        phone.scrollToEnd("search_listview");
        assertEquals(25, ((AdapterView<?>) phone.view("search_listview")).getCount());
    }

    @Test
    public void withoutEnoughPointsNothingIsBoughtAndTheScreenSaysSo() throws IOException {
        Store.Member bea = woman("bea");
        photo(bea);
        String second = photo(bea);
        Store.Member ann = openAsAnn(10);
        phone.tap("features_txt_container");
        phone.tap("feature_me_first_btn");
        assertTrue(phone.texts().contains(text(R.string.no_point)));
        assertEquals(FeatureMeActivity.class, phone.current().getClass());
        phone.back();
        phone.back();
        // the app asks for more than the unlock cost of 10 before it offers to unlock
        openProfile("gridview", 3);
        phone.tap("gallery", 1);
        assertTrue(phone.texts().contains(text(R.string.buyphoto_no_point)));
        assertFalse(second.equals(shownPhoto("2")));
        assertEquals(10, ann.point);
        assertEquals(0, ann.featureUntil);
        // the server refuses too (bea's second photo has id 2), and keeps the points
        ann.point = 5;
        assertEquals("NOT_ENOUGH_POINT", call(ann, "target/unlockPhoto", "member_image_id", "2").get("msg").getAsString());
        assertEquals("NOT_ENOUGH_POINT", call(ann, "purchase/featureMe", "type", "1").get("msg").getAsString());
        assertEquals(5, ann.point);
    }

    @Test
    public void friendAndLikeTapsAgainUndoThem() {
        Store.Member bea = woman("bea");
        Store.Member ann = openAsAnn(0);
        openProfile("gridview", 3);
        phone.tap("action_persondetail_friend");
        phone.back();
        phone.tap("action_persondetail_friend");
        assertTrue(phone.texts().startsWith(text(R.string.persondetail_result_unfriend)));
        assertFalse(server.store.friends.get(ann.id).contains(bea.id));
        phone.back();
        phone.tap("action_persondetail_like");
        phone.back();
        phone.tap("action_persondetail_like");
        assertTrue(phone.texts().startsWith(text(R.string.persondetail_result_unlike)));
        assertEquals(0, bea.like);
        phone.back();
        String texts = phone.texts();
        assertTrue(texts, texts.contains(text(R.string.persondetail_addfriend)) && texts.contains(text(R.string.persondetail_like)));
    }

    /** A finger's tap on the middle of this view: down and up, dispatched to the screen's window. */
    private void fingerTap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = phone.current().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        phone.settle();
    }

    /** The address of the picture the open profile's gallery shows for this photo id. */
    private String shownPhoto(String imageId) {
        for (android.support.v4.app.Fragment f : ((PersonDetailActivity) phone.current()).getSupportFragmentManager().getFragments()) {
            if (imageId.equals(f.getArguments().getString("EXTRA_IMG_ID"))) {
                return ReflectionHelpers.getField(f.getView().findViewById(R.id.view_findfriend_top_item_gallery_img), "mUrl");
            }
        }
        return null;
    }
}
