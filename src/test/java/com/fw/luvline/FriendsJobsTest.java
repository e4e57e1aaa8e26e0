package com.fw.luvline;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.utils.AppConfig;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.HashSet;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Friends, invitations and account linkage (issue 9). */
public class FriendsJobsTest extends AppTestBase {

    private void befriend(Store.Member a, Store.Member b) {
        server.store.friends.computeIfAbsent(a.id, k -> new HashSet<>()).add(b.id);
    }

    /** Home side menu → Friends. */
    private void openFriends() {
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", 3);
    }

    @Test
    public void myFriendsListedAndOneOpensTheirProfile() {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        befriend(ann, member("cat"));
        member("dan");
        openFriends();
        System.out.println(phone.texts());
        phone.tap("pull_refresh_list", 0);
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
        System.out.println(phone.texts());
    }

    @Test
    public void weiboFriendsConnectedListedMarkedAndInvited() {
        System.setProperty("weibo.stub.uid", "2001");
        System.setProperty("weibo.stub.friends", "2002:bob_wb,2003:cat_wb");
        Store.Member ann = signIn(member("ann"));
        member("bob").weiboId = "2002";
        openFriends();
        phone.tap("tabs", 2);
        System.out.println(phone.texts());
        phone.tap("fb_connect");
        System.out.println(phone.texts());
        System.out.println(ann.weiboId);
        phone.tap("friend_list_invite");
        System.out.println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finishes the Facebook login that the SDK has opened (FacebookActivity with its login
     * client), as its login screen does once Facebook has accepted the user: with a token for
     * that account. Facebook itself can't be reached here.
     */
    private void facebookAccepts(String token) throws Exception {
        Object client = call(((FacebookActivity) phone.current()).getCurrentFragment(), "getLoginClient");
        Object request = call(client, "getPendingRequest");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "id-" + token,
                AppConfig.sFacebookPermissionList, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        call(client, "completeAndValidate", create.invoke(null, request, accessToken));
        phone.settle();
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void facebookFriendsConnectedListedOpenedInvitedAndShared() throws Exception {
        Store.Member ann = signIn(member("ann"));
        member("bob").facebookToken = "fb-bob";
        server.store.facebookFriends.put("fb-ann", new java.util.HashMap<>(java.util.Collections.singletonMap("77", "Cleo")));
        openFriends();
        phone.tap("tabs", 1);
        phone.tap("fb_connect");
        facebookAccepts("fb-ann");
        assertEquals("fb-ann", ann.facebookToken);
        System.out.println(phone.texts());
        phone.tap("friend_list_invite");
        System.out.println(phone.current());
        System.out.println(phone.texts());
        phone.tap("pull_refresh_list", 0);
        System.out.println(phone.current());
        System.out.println(phone.texts());
        phone.back();
        phone.menu("action_sms");
        System.out.println(phone.toOtherApps);
    }

    @Test
    public void inviteFriendToEvent() {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("bob"));
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", 5);
        System.out.println(phone.texts());
        phone.tap("grid_view", 1);
        System.out.println(phone.current());
        System.out.println(phone.texts());
        phone.tap("btn_party_invite_friend");
        System.out.println(phone.current());
        System.out.println(phone.texts());
        phone.tap("tabs", 1);
        System.out.println(phone.texts());
        phone.tap("common_listview", 0);
        System.out.println(phone.current());
        System.out.println(phone.texts());
    }

    /** A call another member's phone makes to the server (form POST), answered as JSON text. */
    private String callAs(Store.Member m, String path, String form) throws Exception {
        String token = server.store.issueTokens(m).get("token").getAsString();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("access_token=" + token + "&" + form).getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void inviteChatRoomToEvent() throws Exception {
        Store.Member ann = signIn(member("ann"));
        Store.Member cat = member("cat"); org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println(callAs(member("bob"), "chat/newChatRoom", "title=Hikers&targets[0]=" + ann.id + "&targets[1]=" + cat.id));
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", 2);
        Thread.sleep(1000);
        phone.advance(java.time.Duration.ofSeconds(2));
        System.out.println(phone.texts());
        phone.menu("home");
        phone.tap("list_slidermenu", 5);
        phone.tap("grid_view", 1);
        phone.tap("btn_party_invite_friend");
        System.out.println(phone.texts());
        phone.tap("common_listview", 0);
        System.out.println(phone.current());
        System.out.println(phone.texts());
    }
}
