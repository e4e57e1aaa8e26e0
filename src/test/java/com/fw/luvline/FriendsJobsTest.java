/*
 * Tests for the friends lists, event invitations and account linkage, each driven end to end
 * through the app with the phone helper against server.store. Each test seeds members, friendships
 * or social ids straight into the store, signs a member in, launches the app, and then walks the
 * side menu, tabs and lists before checking both the screen text and the store's fields. Facebook
 * logins are finished by reflection on the SDK's login client, since no Facebook screen runs here.
 * Weibo tests steer their account through two system properties, which are cleared after every
 * test.
 */
package com.fw.luvline;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.fw.luvline.activity.AccountLinkageActivity;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.InviteFriendActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.utils.AccessTokenKeeper;
import com.fw.luvline.utils.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Friends, invitations and account linkage. */
public class FriendsJobsTest extends AppTestBase {

    /**
     * Runs after every test so that a Weibo uid or friend list set by one test cannot carry into
     * the next; clearing a property that was never set does nothing.
     */
    @After
    public void forgetWeiboAccount() {
        System.clearProperty("weibo.stub.uid");
        System.clearProperty("weibo.stub.friends");
    }

    /** a adds b as a friend, as target/beAFriend does. */
    private void befriend(Store.Member a, Store.Member b) {
        // The friendship is one-way: only a's set gains b. computeIfAbsent creates the set on a's
        // first friend, and adding the same friend twice leaves one entry.
        server.store.friends.computeIfAbsent(a.id, k -> new HashSet<>()).add(b.id);
    }

    /**
     * Opens the drawer through the home menu item, then taps a row; the tests use row 2 for chat
     * rooms, 3 for Friends, 5 for Parties and 9 for settings.
     */
    private void sideMenu(int row) {
        phone.menu("home");
        phone.tap("list_slidermenu", row);
    }

    /** Launch → side menu → Friends, on the tab given (0 Luvline, 1 Facebook, 2 Weibo). */
    private void openFriends(int tab) {
        phone.launch();
        sideMenu(3);
        phone.tap("tabs", tab);
    }

    /**
     * A lookup that throws IllegalStateException counts as not shown, so this gives a plain
     * boolean in place of an exception.
     */
    private boolean shown(String id) {
        try {
            return phone.view(id) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The adapter count of the friends list, which includes rows not yet on screen; it is 0 when a
     * search matches no one.
     */
    private int rows() {
        return ((ListView) phone.view("pull_refresh_list")).getCount();
    }

    /** Types into the open search box and sends it (the keyboard's search key). */
    private void submitSearch(String text) {
        // Setting the text alone does not send the query on screens that search only on submit, so
        // the editor action fakes the keyboard's search key.
        phone.type("android:id/search_src_text", text);
        ((EditText) phone.view("android:id/search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Lets the request the search started finish before the caller asserts on the rows.
        phone.settle();
    }

    /**
     * Finishes the Facebook login that the SDK has opened (FacebookActivity with its login
     * client), as its login screen does once Facebook has accepted the user: with a token for
     * that account. Facebook itself can't be reached here.
     */
    private void facebookAccepts(String token) throws Exception {
        // The pending request is the login the app started; the result must be built for that
        // request, or the client will not accept it.
        Object client = call(((FacebookActivity) phone.current()).getCurrentFragment(), "getLoginClient");
        Object request = call(client, "getPendingRequest");
        // The token carries the app's own Facebook permission list and a user id derived from the
        // token, so each token string stands for one Facebook user.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "id-" + token,
                AppConfig.sFacebookPermissionList, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // createTokenResult is not public, so it is looked up by name and made accessible; it is
        // static, so it is invoked with a null receiver.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        // completeAndValidate hands the result back to the client just as a finished login screen
        // would, and settle lets the app's linking request run.
        call(client, "completeAndValidate", create.invoke(null, request, accessToken));
        phone.settle();
    }

    /**
     * Searches only the methods declared on the object's own class, so inherited methods are not
     * found. Among methods with this name and argument count, the first one returned is used, and
     * the arguments are passed unchanged.
     */
    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        // Reached when no declared method matches both the name and the number of arguments.
        throw new NoSuchMethodException(name);
    }

    /** Launch → side menu → Parties → the event with this title → invite friends. */
    private void openEventInvite(String title) {
        sideMenu(5);
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) phone.view("grid_view");
        // Walks the grid's adapter from row 0 until an Event whose title equals the one given;
        // that row is then tapped.
        int row = 0;
        while (!title.equals(((com.fw.luvline.model.Event) grid.getAdapter().getItem(row)).title)) {
            row++;
        }
        phone.tap("grid_view", row);
        phone.tap("btn_party_invite_friend");
        // Checked here so that every caller starts from the invite screen.
        assertEquals(InviteFriendActivity.class, phone.current().getClass());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void myFriendsListedAndOneOpensTheirProfile() {
        // Only ann's own set is filled, and dan has no friendship, so the list should hold exactly
        // two rows.
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        befriend(ann, member("cat"));
        member("dan");
        openFriends(0);
        assertEquals(2, rows());
        assertTrue(phone.texts().contains("bob\ncat\n"));
        // Row 0 is bob, the first of the two names listed.
        phone.tap("pull_refresh_list", 0);
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
        assertTrue(phone.texts().startsWith("bob\n"));
    }

    @Test
    public void weiboFriendsConnectedListedMarkedAndInvited() {
        // The uid is the Weibo account a connect yields; the friends are id:name pairs for that
        // account's Weibo friends.
        System.setProperty("weibo.stub.uid", "2001");
        System.setProperty("weibo.stub.friends", "2002:bob_wb,2003:cat_wb");
        Store.Member ann = signIn(member("ann"));
        // bob's Weibo id matches the first listed Weibo friend, which makes him a member and takes
        // away his invite button.
        member("bob").weiboId = "2002";
        openFriends(2);
        phone.tap("fb_connect");
        // The connect links the stub uid 2001 to ann in the store.
        assertEquals("2001", ann.weiboId);
        assertEquals(2, rows());
        // bob is a member: only cat gets an invite button
        assertTrue(phone.texts().contains("bob_wb\ncat_wb\nInvite\n"));
        phone.tap("friend_list_invite");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookFriendsConnectedListedOpenedInvitedAndShared() throws Exception {
        Store.Member ann = signIn(member("ann"));
        member("bob").facebookToken = "fb-bob";
        // The store maps a Facebook token to that account's Facebook friends by id and name:
        // fb-ann has one friend, Cleo, who is not a member. The map is a HashMap copy, so it can
        // be changed.
        server.store.facebookFriends.put("fb-ann", new HashMap<>(Collections.singletonMap("77", "Cleo")));
        openFriends(1);
        phone.tap("fb_connect");
        facebookAccepts("fb-ann");
        // The link is kept in two places: on the server for ann and on the phone in AppConfig.
        assertEquals("fb-ann", ann.facebookToken);
        assertEquals("fb-ann", AppConfig.getFBAccessToken());
        assertFalse(shown("fb_connect"));
        // the menu is back with the link: search opens
        phone.menu("action_search");
        assertTrue(shown("android:id/search_src_text"));
        // bob is on the app, Cleo only on Facebook
        assertTrue(phone.texts().contains("bob\nCleo\nInvite\n"));
        // the SDK's invite dialog needs the Facebook app or Facebook's settings: neither is here
        phone.tap("friend_list_invite");
        assertEquals(HomeActivity.class, phone.current().getClass());
        phone.tap("pull_refresh_list", 0);
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
        assertTrue(phone.texts().startsWith("bob\n"));
        phone.back();
        phone.menu("action_sms");
        // The first outside intent wraps the share intent in EXTRA_INTENT; the message inside it
        // starts with the sender's name.
        Intent share = phone.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("ann invites you"));
    }

    @Test
    public void linkAndUnlinkAccountsFromSetting() throws Exception {
        System.setProperty("weibo.stub.uid", "3001");
        System.setProperty("weibo.stub.friends", "3002:cat_wb");
        Store.Member ann = signIn(member("ann"));
        phone.launch();
        sideMenu(9);
        // Settings row 1 opens account linkage.
        phone.tap("newsetting_listview", 1);
        assertEquals(AccountLinkageActivity.class, phone.current().getClass());
        phone.tap("switch_weibo");
        // The Weibo switch links the stub uid 3001 to ann in the store.
        assertEquals("3001", ann.weiboId);
        // linked here, Weibo invites from Friends
        phone.back();
        sideMenu(3);
        phone.tap("tabs", 2);
        // The Weibo tab can invite here only because the account was linked from settings.
        phone.tap("friend_list_invite");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        sideMenu(9);
        phone.tap("newsetting_listview", 1);
        phone.tap("switch_fb");
        facebookAccepts("fb-ann");
        assertEquals(AccountLinkageActivity.class, phone.current().getClass());
        assertEquals("fb-ann", ann.facebookToken);
        // unlinking forgets the accounts on the phone only
        phone.tap("switch_fb");
        phone.tap("switch_weibo");
        // The phone's Facebook token is gone and the stored Weibo session is invalid, while
        // ann.facebookToken in the store is left as it was.
        assertNull(AppConfig.getFBAccessToken());
        assertFalse(AccessTokenKeeper.readAccessToken(phone.app()).isSessionValid());
        phone.back();
        phone.tap("newsetting_listview", 1);
        // On reopening, the switches are read back from the phone's state, so both stay off.
        assertFalse(((Switch) phone.view("switch_fb")).isChecked());
        assertFalse(((Switch) phone.view("switch_weibo")).isChecked());
    }

    @Test
    public void inviteFriendToEvent() {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        phone.launch();
        openEventInvite("Rooftop Summer Party");
        // Tab 1 of the invite screen lists friends; the chat-room test below taps row 0 without
        // changing tabs.
        phone.tap("tabs", 1);
        phone.tap("common_listview", 0);
        assertEquals(ChatActivity.class, phone.current().getClass());
        assertTrue(phone.texts().startsWith("bob\n"));
        // The invitation sent into the chat carries the event's title and its venue.
        assertTrue(phone.texts().contains("Rooftop Summer Party\n@ Skyline Terrace, Central\n"));
    }

    @Test
    public void inviteChatRoomToEvent() throws Exception {
        Store.Member ann = signIn(member("ann"));
        // bob creates a room with ann and cat; ann's phone only learns of it after visiting the
        // chat rooms screen.
        call(member("bob"), "chat/newChatRoom", "title", "Hikers", "targets[0]", ann.id, "targets[1]", member("cat").id);
        phone.launch();
        // the phone learns its rooms on the chat rooms screen
        sideMenu(2);
        openEventInvite("Rooftop Summer Party");
        phone.tap("common_listview", 0);
        assertEquals(ChatActivity.class, phone.current().getClass());
        assertTrue(phone.texts().startsWith("Hikers\n"));
        assertTrue(phone.texts().contains("Rooftop Summer Party\n@ Skyline Terrace, Central\n"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void friendsAreWhomIAddedSearchedAsITypeAndPaged() {
        Store.Member ann = signIn(member("ann"));
        // zed adding ann does not make zed ann's friend, so her list starts empty.
        befriend(member("zed"), ann);
        openFriends(0);
        assertTrue(phone.texts().contains("No friends yet."));
        befriend(ann, member("bob"));
        for (int i = 0; i < 24; i++) {
            befriend(ann, member("m" + (char) ('a' + i)));
        }
        phone.menu("action_search");
        // This list filters as you type: "bo" matches only bob, and "zz" matches no one, which
        // brings back the empty-list text.
        phone.type("android:id/search_src_text", "bo");
        assertEquals(1, rows());
        phone.type("android:id/search_src_text", "zz");
        assertEquals(0, rows());
        assertTrue(phone.texts().contains("No friends yet."));
        // 25 friends: a page holds 20, the rest come on scrolling down
        phone.type("android:id/search_src_text", "");
        assertEquals(20, rows());
        // Reaching row 19, the last of the first page, fetches the remaining 5.
        phone.scroll("pull_refresh_list", 19);
        assertEquals(25, rows());
    }

    @Test
    public void aPageAskedForWhileASearchIsOnItsWayComesOnceItIsThere() {
        // The 24 m-named friends plus bob give 25 in all; a search for "m" matches exactly 24.
        Store.Member ann = signIn(member("ann"));
        for (int i = 0; i < 24; i++) {
            befriend(ann, member("m" + (char) ('a' + i)));
        }
        befriend(ann, member("bob"));
        openFriends(0);
        assertEquals(20, rows());
        phone.menu("action_search");
        // the finger reaches the end of the old rows before the search's first page arrives
        ((EditText) phone.view("android:id/search_src_text")).setText("m");
        ((ListView) phone.view("pull_refresh_list")).setSelection(19);
        phone.settle();
        // 24 rows, not 20 and not 44: the page asked for while the search was under way arrives as
        // the search's own next page, added once and after it.
        assertEquals(24, rows());
    }

    @Test
    public void facebookFriendsNeedALinkAndAreSearchedOnSubmit() throws Exception {
        Store.Member ann = signIn(member("ann"));
        member("bob").facebookToken = "fb-bob";
        member("bea").facebookToken = "fb-bea";
        // a Facebook login on the phone that the server never linked: connect again
        AppConfig.setFBAccessToken("fb-ann");
        openFriends(1);
        phone.tap("fb_connect");
        facebookAccepts("fb-ann");
        assertEquals("fb-ann", ann.facebookToken);
        assertEquals(2, rows());
        phone.menu("action_search");
        phone.type("android:id/search_src_text", "bo");
        // The Facebook tab does not filter while typing: both friends stay until the search is
        // submitted.
        assertEquals(2, rows());
        submitSearch("bo");
        assertEquals(1, rows());
        assertTrue(phone.texts().contains("bob\n"));
    }

    @Test
    public void linkRefusedForAnotherMembersAccount() throws Exception {
        System.setProperty("weibo.stub.uid", "4001");
        // uid 4001 already belongs to bob, and fb-cat to cat, so both links must be refused for
        // ann.
        member("bob").weiboId = "4001";
        member("cat").facebookToken = "fb-cat";
        Store.Member ann = signIn(member("ann"));
        openFriends(2);
        phone.tap("fb_connect");
        assertTrue(phone.texts().contains("This email or account is already in use."));
        phone.back();
        // The refusal leaves the store untouched and keeps the connect button on screen.
        assertNull(ann.weiboId);
        assertTrue(phone.view("fb_connect").isShown());
        phone.back();
        sideMenu(9);
        phone.tap("newsetting_listview", 1);
        phone.tap("switch_fb");
        facebookAccepts("fb-cat");
        assertTrue(phone.texts().contains("This email or account is already in use."));
        assertNull(ann.facebookToken);
        // A refused Facebook link also clears the token on the phone, so the switch ends off.
        assertNull(AppConfig.getFBAccessToken());
        phone.back();
        assertFalse(((Switch) phone.view("switch_fb")).isChecked());
    }

    @Test
    public void memberWithoutEmailKeepsOneAccountLinked() throws Exception {
        System.setProperty("weibo.stub.uid", "5001");
        // eve is built through addMember with nulls rather than member(), then given gender 2
        // looking for 1.
        Store.Member eve = server.store.addMember("eve", null, null);
        eve.gender = "2";
        eve.target = "1";
        signIn(eve);
        phone.launch();
        sideMenu(9);
        phone.tap("newsetting_listview", 1);
        phone.tap("switch_fb");
        facebookAccepts("fb-eve");
        // Facebook is her only link: it stays
        phone.tap("switch_fb");
        // Unlinking is refused while it would leave no linked account, and the token stays on the
        // phone.
        assertTrue(phone.texts().contains("Keep at least one account linked"));
        phone.back();
        assertEquals(AccountLinkageActivity.class, phone.current().getClass());
        assertTrue(((Switch) phone.view("switch_fb")).isChecked());
        assertEquals("fb-eve", AppConfig.getFBAccessToken());
        // with Weibo linked too, Facebook may go, then Weibo is the one that stays
        phone.tap("switch_weibo");
        // Once Weibo is linked too, Facebook may go; Weibo then becomes the last link and is kept.
        phone.tap("switch_fb");
        assertNull(AppConfig.getFBAccessToken());
        phone.tap("switch_weibo");
        assertTrue(phone.texts().contains("Keep at least one account linked"));
        phone.back();
        assertTrue(((Switch) phone.view("switch_weibo")).isChecked());
        assertTrue(AccessTokenKeeper.readAccessToken(phone.app()).isSessionValid());
    }

    @Test
    public void weiboLinkRefusedForAMemberWithoutEmailEndsOff() {
        System.setProperty("weibo.stub.uid", "6001");
        member("bob").weiboId = "6001";
        Store.Member eve = server.store.addMember("eve", null, null);
        eve.gender = "2";
        eve.target = "1";
        signIn(eve);
        phone.launch();
        AtomicInteger links = new AtomicInteger();
        // The listener is added after launch, so it counts only the link requests from the
        // settings switch; exactly one is expected, with no second attempt after the refusal.
        FWApi.get().getQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("common/linkSocialWeibo")) {
                links.incrementAndGet();
            }
        });
        sideMenu(9);
        phone.tap("newsetting_listview", 1);
        // the Weibo account is bob's: refused, and not asked for again
        phone.tap("switch_weibo");
        assertTrue(phone.texts().contains("This email or account is already in use."));
        // One queued request means the refusal was not followed by a retry.
        assertEquals(1, links.get());
        phone.back();
        assertFalse(((Switch) phone.view("switch_weibo")).isChecked());
        assertNull(eve.weiboId);
    }

    @Test
    public void inviteFriendListPagedAndSearchedOnSubmit() {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        for (int i = 0; i < 24; i++) {
            befriend(ann, member("m" + (char) ('a' + i)));
        }
        phone.launch();
        openEventInvite("Rooftop Summer Party");
        phone.tap("tabs", 1);
        ListView list = (ListView) phone.view("common_listview");
        assertEquals(20, list.getCount());
        // Scrolling to row 19 loads the remaining 5 of the 25 friends.
        phone.scroll("common_listview", 19);
        assertEquals(25, list.getCount());
        phone.menu("action_search");
        submitSearch("bo");
        // Submitting "bo" narrows the list to bob alone; row 0 then opens his chat.
        assertEquals(1, list.getCount());
        phone.tap("common_listview", 0);
        assertTrue(phone.texts().startsWith("bob\n"));
    }

    @Test
    public void inviteFriendSearchWithTheServerDownSaysSo() {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        phone.launch();
        openEventInvite("Rooftop Summer Party");
        phone.tap("tabs", 1);
        // The server stops only after the friends tab has loaded, so the first request to fail is
        // the search.
        server.stop(); // the phone is offline
        phone.menu("action_search");
        submitSearch("bo");
        assertTrue(phone.texts().contains("Network error. Please try again."));
    }

    @Test
    public void inviteRefusedOnceTheEventIsFull() throws Exception {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        phone.launch();
        openEventInvite("Coastal Hiking Meetup");
        phone.tap("tabs", 1);
        // the last 30 places go meanwhile
        call(member("dan"), "event/apply", "event_id", 4, "name", "Dan", "phone", "5550", "email", "dan@example.com", "qty", 30);
        phone.tap("common_listview", 0);
        // A refused invite keeps the invite screen open and shows the full message there.
        assertEquals(InviteFriendActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("This event is full."));
    }
}
