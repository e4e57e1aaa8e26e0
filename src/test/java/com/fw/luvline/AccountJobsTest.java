/*
 * Runs the account screens from a launch of the app against a server whose in-memory store the
 * tests seed and inspect. Each test drives the phone helper by view id (tap, type, menu, redirect)
 * and then checks three places: the activity shown, the store's members, tokens and device
 * registrations, and the static session kept in AppConfig and AccessTokenKeeper. The helper steps
 * below fill the sign-up form, close error dialogs, plant a login issued at a chosen time, and
 * finish the Facebook SDK's web login. Facebook's static session is cleared after every test, so
 * one test's login can't leak into the next.
 */
package com.fw.luvline;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.facebook.AccessToken;
import com.fw.luvline.activity.ForgetPasswordActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.IntroActivity;
import com.fw.luvline.activity.LoginActivity;
import com.fw.luvline.activity.RegisterActivity;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.utils.AccessTokenKeeper;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Account jobs: sign up by email, Weibo and Facebook, log in, forgot password, log out
 * and token refresh, from the launcher against the stand-in server. Facebook can't be reached
 * here: its SDK runs up to its web login page, which the tests finish with the redirect that
 * Facebook's page makes after a sign-in.
 */
public class AccountJobsTest extends AppTestBase {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000. The tests use it, or half of it, to
     * put a token's issue time just past a threshold.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Runs after every test, including failed ones, so the Facebook login in the next test starts
     * without a current token.
     */
    @After
    public void endFacebookSession() {
        // the Facebook SDK keeps its session in static state that outlives a test
        AccessToken.setCurrentAccessToken(null);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void signUpByEmailOpensHomeAsTheNewMember() {
        phone.launch();
        phone.tap("intro_signup");
        // Password and repeat match and have six or more characters, so the form passes the local
        // checks shown in signUpChecksTheFieldsBeforeSending.
        fillSignUp("bob", "bob@example.com", "secret1", "secret1");
        // Both genders must be chosen before confirming; without the self gender the form stops at
        // error_gender_self.
        phone.tap("signup_selfmale");
        phone.tap("signup_target_female");
        phone.tap("signup_confirm");

        assertEquals(HomeActivity.class, phone.current().getClass());
        Store.Member bob = server.store.memberByEmail("bob@example.com");
        assertEquals("bob", AppConfig.sSelfMemberDetail.username);
        assertEquals(String.valueOf(bob.id), AppConfig.getMyMemberId());
        // The self-male and target-female taps reach the server as "1" and "2".
        assertEquals("1", bob.gender);
        assertEquals("2", bob.target);
        // assertSame shows that the token saved in AppConfig resolves on the server to this very
        // member record, not just to one with equal fields.
        assertSame(bob, server.store.memberForToken(AppConfig.getAccessToken()));
        // the device is registered for push with the id the push service gave
        assertEquals(Integer.valueOf(bob.id), server.store.devices.get(AppConfig.getGcmId()));
    }

    @Test
    public void signUpWithWeiboCreatesTheMember() {
        phone.launch();
        phone.tap("intro_signup");
        phone.tap("login_weibo");

        assertEquals(HomeActivity.class, phone.current().getClass());
        Store.Member m = server.store.memberForToken(AppConfig.getAccessToken());
        // The Weibo login yields uid 1001, and the assertions show the new member's weibo id and
        // generated username both come from it.
        assertEquals("1001", m.weiboId);
        assertEquals("weibo_1001", AppConfig.sSelfMemberDetail.username);
        assertEquals("1", m.gender);
        // The Weibo token is kept in AccessTokenKeeper's own preferences file, apart from the
        // app's session token in AppConfig.
        assertEquals("weibo-token-1001", AccessTokenKeeper.readAccessToken(phone.app()).getToken());
    }

    @Test
    public void signUpWithWeiboAsAnExistingMemberLogsIn() {
        Store.Member ann = member("ann");
        ann.weiboId = "1001";
        phone.launch();
        phone.tap("intro_signup");
        phone.tap("login_weibo");

        assertEquals(HomeActivity.class, phone.current().getClass());
        assertSame(ann, server.store.memberForToken(AppConfig.getAccessToken()));
        // Still one member: the sign-up path found the existing Weibo id and logged in instead of
        // adding a record.
        assertEquals(1, server.store.members().size());
    }

    @Test
    public void signUpWithFacebookCreatesTheMember() {
        phone.launch();
        phone.tap("intro_signup");
        phone.tap("signup_facebook");
        // the SDK's own login screen, at Facebook's web login page
        assertEquals(com.facebook.FacebookActivity.class, phone.current().getClass());
        // The token passed here is the one the assertions below expect on the new member and on
        // the phone.
        facebookSignsIn("fb-token-1", "5001");

        assertEquals(HomeActivity.class, phone.current().getClass());
        Store.Member m = server.store.memberForToken(AppConfig.getAccessToken());
        assertEquals("fb-token-1", m.facebookToken);
        assertEquals("fb-token-1", AppConfig.getFBAccessToken());
    }

    @Test
    public void signUpWithFacebookAsAnExistingMemberLogsIn() {
        Store.Member ann = member("ann");
        // The member already holds the same token that facebookSignsIn sends below.
        ann.facebookToken = "fb-token-1";
        phone.launch();
        phone.tap("intro_signup");
        phone.tap("signup_facebook");
        facebookSignsIn("fb-token-1", "5001");

        assertEquals(HomeActivity.class, phone.current().getClass());
        assertSame(ann, server.store.memberForToken(AppConfig.getAccessToken()));
        assertEquals(1, server.store.members().size());
    }

    @Test
    public void logInByEmailOpensHomeAsThatMember() {
        Store.Member ann = member("ann");
        phone.launch();
        phone.tap("intro_login");
        phone.type("login_email", "ann@example.com");
        phone.type("login_pwd", "secret1");
        phone.tap("login_confirm");

        assertEquals(HomeActivity.class, phone.current().getClass());
        assertEquals("ann", AppConfig.sSelfMemberDetail.username);
        assertSame(ann, server.store.memberForToken(AppConfig.getAccessToken()));
        // Logging in by email also registers this device for push under the member, as sign-up
        // does.
        assertEquals(Integer.valueOf(ann.id), server.store.devices.get(AppConfig.getGcmId()));
    }

    @Test
    public void logInWithWeibo() {
        Store.Member ann = member("ann");
        ann.weiboId = "1001";
        phone.launch();
        phone.tap("intro_login");
        phone.tap("login_weibo");

        assertEquals(HomeActivity.class, phone.current().getClass());
        assertSame(ann, server.store.memberForToken(AppConfig.getAccessToken()));
    }

    @Test
    public void logInWithFacebook() {
        Store.Member ann = member("ann");
        ann.facebookToken = "fb-token-1";
        phone.launch();
        phone.tap("intro_login");
        // The log-in screen has its own Facebook button; it goes through the same SDK login as
        // signup_facebook.
        phone.tap("login_facebook");
        facebookSignsIn("fb-token-1", "5001");

        assertEquals(HomeActivity.class, phone.current().getClass());
        assertSame(ann, server.store.memberForToken(AppConfig.getAccessToken()));
        assertEquals("fb-token-1", AppConfig.getFBAccessToken());
    }

    @Test
    public void forgotPasswordSendsTheRequestAndReturnsToLogIn() {
        member("ann");
        phone.launch();
        phone.tap("intro_login");
        phone.tap("login_forgetpassword");
        assertEquals(ForgetPasswordActivity.class, phone.current().getClass());
        phone.type("resetpwd_email", "ann@example.com");
        phone.tap("resetpwd_confirm");

        assertEquals(LoginActivity.class, phone.current().getClass());
        // Success is seen only as the toast and the move back to the log-in screen.
        assertEquals(phone.app().getString(R.string.forget_password_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutWipesTheSessionAndOpensIntro() {
        Store.Member ann = member("ann");
        ann.weiboId = "1001";
        phone.launch();
        phone.tap("intro_login");
        phone.tap("login_weibo");
        String token = AppConfig.getAccessToken();
        // A registration exists before logging out, so the later assertFalse shows that logging
        // out removed it.
        assertTrue(server.store.devices.containsValue(ann.id));
        ContentValues room = new ContentValues();
        room.put(Chat_Content.ChatRoomList.Columns.GROUP_ID.getName(), 7);
        room.put(Chat_Content.ChatRoomList.Columns.TITLE.getName(), "a room");
        // A chat room row is put in the local provider so the logout can be seen to empty it.
        phone.app().getContentResolver().insert(Chat_Content.ChatRoomList.CONTENT_URI, room);

        phone.menu("home");
        // The slider menu entry at position 10 is the one these assertions require to log out.
        phone.tap("list_slidermenu", 10);

        assertEquals(IntroActivity.class, phone.current().getClass());
        // The server side loses both the device registration and the session token.
        assertFalse(server.store.devices.containsValue(ann.id));
        assertNull(server.store.memberForToken(token));
        assertNull(AppConfig.getAccessToken());
        // The stored Weibo token is wiped too, so a read gives back an invalid session.
        assertFalse(AccessTokenKeeper.readAccessToken(phone.app()).isSessionValid());
        Cursor rooms = phone.app().getContentResolver().query(Chat_Content.ChatRoomList.CONTENT_URI, null, null, null, null);
        // The chat room inserted above is gone, so the logout empties the local provider as well.
        assertEquals(0, rooms.getCount());
        rooms.close();

        // the server address outlives it: a language change (Setting → App language) reads it again
        FWApp.updatApiConfig();
        // The same Weibo login must reach Home again, which shows the server address survived the
        // logout.
        phone.tap("intro_login");
        phone.tap("login_weibo");
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    @Test
    public void anOldTokenIsRenewedAndTheNewOneWorks() {
        Store.Member ann = member("ann");
        // Issued half a day past the refresh threshold, the saved token is old enough that
        // launching renews it.
        signInAt(ann, System.currentTimeMillis() - AppConfig.sTimeToRefreshToken - DAY / 2);
        String old = AppConfig.getAccessToken();
        phone.launch();

        String renewed = AppConfig.getAccessToken();
        assertNotEquals(old, renewed);
        // Renewal also resets the stored token time to now, so it is less than a day old.
        assertTrue(System.currentTimeMillis() - AppConfig.getLastAccessTokenTime() < DAY);
        assertSame(ann, server.store.memberForToken(renewed));
        // opened again, the app signs in with the new token
        assertEquals(HomeActivity.class, phone.launch().getClass());
        assertEquals(renewed, AppConfig.getAccessToken());
    }

    // ------------------------------------------------------- rules and errors

    @Test
    public void signUpChecksTheFieldsBeforeSending() {
        phone.launch();
        phone.tap("intro_signup");
        // The checks fire in this order: empty fields, email form, password length, password
        // match, and last the self gender. Each attempt fixes one more field, so the next check
        // shows.
        phone.tap("signup_confirm");
        closeError(R.string.error_empty);
        fillSignUp("bob", "bob.example.com", "secret1", "secret1");
        phone.tap("signup_confirm");
        closeError(R.string.error_email_wrong);
        fillSignUp("bob", "bob@example.com", "short", "short");
        phone.tap("signup_confirm");
        closeError(R.string.error_pwd_at_least_six);
        fillSignUp("bob", "bob@example.com", "secret1", "secret2");
        phone.tap("signup_confirm");
        closeError(R.string.error_pwd_repwd_not_same);
        fillSignUp("bob", "bob@example.com", "secret1", "secret1");
        phone.tap("signup_confirm");
        closeError(R.string.error_gender_self);
        // None of the refused attempts created a member.
        assertTrue(server.store.members().isEmpty());
    }

    @Test
    public void signUpWithATakenNameOrEmailIsRefused() {
        member("ann");
        phone.launch();
        phone.tap("intro_signup");
        // Choosing a gender first lets the form pass the local checks, so the refusal comes from
        // the server.
        phone.tap("signup_selffemale");
        // the name is taken: USER_EXIST, and no social session to log in with instead
        fillSignUp("ann", "other@example.com", "secret1", "secret1");
        phone.tap("signup_confirm");
        // A taken name and a taken email show the same message.
        closeError(R.string.error_email_exist);
        // the email is taken: USER_EXIST too
        fillSignUp("bob", "ann@example.com", "secret1", "secret1");
        phone.tap("signup_confirm");
        closeError(R.string.error_email_exist);
        assertEquals(RegisterActivity.class, phone.current().getClass());
        assertEquals(1, server.store.members().size());
        // No session is left behind after a refused sign-up.
        assertNull(AppConfig.getAccessToken());
    }

    @Test
    public void logInIsRefusedForEmptyFieldsWrongPasswordsAndUnknownAccounts() {
        member("ann");
        phone.launch();
        phone.tap("intro_login");
        phone.type("login_email", "ann@example.com");
        phone.tap("login_confirm");
        // The password is still empty, so the local check refuses before any request is sent.
        closeError(R.string.error_empty);
        phone.type("login_pwd", "wrong1");
        phone.tap("login_confirm");
        // A wrong password and an unknown account show the same message.
        closeError(R.string.error_content_wrong);
        phone.type("login_email", "nobody@example.com");
        phone.type("login_pwd", "secret1");
        phone.tap("login_confirm");
        closeError(R.string.error_content_wrong);
        // a Weibo account no member signed up with
        phone.tap("login_weibo");
        closeError(R.string.error_content_wrong);
        assertEquals(LoginActivity.class, phone.current().getClass());
        // After every refusal the phone stays on the log-in screen with no session.
        assertNull(AppConfig.getAccessToken());
    }

    @Test
    public void forgotPasswordChecksTheEmail() {
        phone.launch();
        phone.tap("intro_login");
        phone.tap("login_forgetpassword");
        phone.tap("resetpwd_confirm");
        // An empty email is refused, then one without an @ sign.
        closeError(R.string.error_empty);
        phone.type("resetpwd_email", "ann.example.com");
        phone.tap("resetpwd_confirm");
        closeError(R.string.error_email_wrong);
        assertEquals(ForgetPasswordActivity.class, phone.current().getClass());
    }

    @Test
    public void logOutAfterThePushIdExpiredStillEndsTheSession() {
        Store.Member ann = member("ann");
        ann.weiboId = "1001";
        phone.launch();
        phone.tap("intro_login");
        phone.tap("login_weibo");
        // a week on, the push id the device registered is past its expiry
        AppConfig.setGcmExpirationtime(System.currentTimeMillis() - DAY);

        // Logging out must still remove the device registration although the push id has expired.
        phone.menu("home");
        phone.tap("list_slidermenu", 10);

        assertEquals(IntroActivity.class, phone.current().getClass());
        assertFalse(server.store.devices.containsValue(ann.id));
    }

    @Test
    public void expiredTokensAreRefused() {
        Store.Member ann = member("ann");
        // past its lifetime the access token is refused and the app opens at the intro
        signInAt(ann, System.currentTimeMillis() - Store.ACCESS_TOKEN_LIFETIME - DAY);
        // launch returns the first activity shown, here the intro instead of Home.
        assertEquals(IntroActivity.class, phone.launch().getClass());
        // a refresh token works once: a used one is refused and the saved token is kept
        signInAt(ann, System.currentTimeMillis() - AppConfig.sTimeToRefreshToken - DAY / 2);
        // Refreshing directly on the store uses up the phone's refresh token before the app
        // launches.
        assertNotNull(server.store.refresh(AppConfig.getRefreshsToken()).get("token"));
        String kept = AppConfig.getAccessToken();
        // The app's own refresh is refused, yet it still opens Home and keeps the token it had
        // saved.
        assertEquals(HomeActivity.class, phone.launch().getClass());
        assertEquals(kept, AppConfig.getAccessToken());
    }

    // ------------------------------------------------------------------ steps

    private void fillSignUp(String name, String email, String password, String again) {
        // Called again after each refused attempt with the next set of values for all four fields.
        phone.type("signup_name", name);
        phone.type("signup_email", email);
        phone.type("signup_pwd", password);
        phone.type("signup_rpwd", again);
    }

    /** The error dialog shows this message; its button closes it. */
    private void closeError(int message) {
        // The assertion message is every text on screen, so a failure shows what was there
        // instead.
        assertTrue(phone.texts(), phone.texts().contains(phone.app().getString(message)));
        // Closing the dialog gives the form back for the next attempt.
        phone.tap("dialog_p_btn");
    }

    /** Saves a login whose tokens were issued at this time, on the server and on the phone. */
    private void signInAt(Store.Member m, long issuedAt) {
        // The store issues a token pair dated issuedAt, so a token's age can be set without
        // waiting.
        JsonObject tokens = server.store.issueTokens(m, issuedAt);
        AppConfig.setAccessToken(tokens.get("token").getAsString());
        AppConfig.setRefreshToken(tokens.get("refresh_token").getAsString());
        // The phone's last token time is set to the same moment, so phone and server agree on the
        // token's age.
        AppConfig.setLastAccessTokenTime(issuedAt);
    }

    /**
     * Facebook's web login page, shown by the SDK, redirects as it does once the user signs in,
     * with the access token and a signed request naming the Facebook user.
     */
    private void facebookSignsIn(String token, String userId) {
        // The signed request is "sig." followed by URL-safe, unpadded, unwrapped Base64 of a JSON
        // object that holds the user id.
        String payload = Base64.encodeToString(("{\"user_id\":\"" + userId + "\"}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        phone.redirect("fbconnect://success#access_token=" + token + "&expires_in=5183999&signed_request=sig." + payload);
    }
}
