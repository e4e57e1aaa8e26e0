/*
 * Tests what the app shows when opened from its launcher. With no stored login it should open the
 * intro screen, and with a signed-in member it should open the home screen as that member. Each
 * test sets up its state first, through signIn, server.on or AppConfig, and only then calls
 * phone.launch. Further cases cover the side menu rows, a failing member-info request and an
 * unusable token.
 */
package com.fw.luvline;

import android.app.Activity;

import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.IntroActivity;
import com.fw.luvline.fragments.FragmentBoughtPoint;
import com.fw.luvline.fragments.FragmentChatRoom;
import com.fw.luvline.fragments.FragmentFindFriend;
import com.fw.luvline.fragments.FragmentFriends;
import com.fw.luvline.fragments.FragmentGifts;
import com.fw.luvline.fragments.FragmentMyEvents;
import com.fw.luvline.fragments.FragmentNewSetting;
import com.fw.luvline.fragments.FragmentNotification;
import com.fw.luvline.fragments.FragmentParty;
import com.fw.luvline.fragments.FragmentProfile;
import com.fw.luvline.utils.AppConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Opening the app from its launcher. */
public class StartTest extends AppTestBase {

    @Test
    public void withoutSavedLoginOpensIntroWithServerText() {
        Activity a = phone.launch();
        assertEquals(IntroActivity.class, a.getClass());
        assertTrue(phone.texts().contains("Meet new people near you"));
    }

    @Test
    public void withSavedLoginOpensHomeAsThatMember() {
        signIn(member("ann"));
        Activity a = phone.launch();
        assertEquals(HomeActivity.class, a.getClass());
        assertEquals("ann", AppConfig.sSelfMemberDetail.username);
        // Only prints the visible texts; nothing here is asserted.
        System.out.println(phone.texts());
    }

    @Test
    public void eachSideMenuItemOpensItsScreen() {
        signIn(member("ann"));
        HomeActivity home = (HomeActivity) phone.launch();
        // The order must match the side menu: row i of list_slidermenu is expected to show
        // screens[i].
        Class<?>[] screens = {FragmentProfile.class, FragmentNotification.class, FragmentChatRoom.class,
                FragmentFriends.class, FragmentFindFriend.class, FragmentParty.class, FragmentMyEvents.class,
                FragmentBoughtPoint.class, FragmentGifts.class, FragmentNewSetting.class};
        for (int row = 0; row < screens.length; row++) {
            // Reopens the menu before every tap, so each row is reached the same way.
            phone.menu("home");
            phone.tap("list_slidermenu", row);
            // Tapping swaps a fragment inside HomeActivity; the activity itself must stay the
            // same.
            assertEquals(home, phone.current());
            assertEquals(screens[row], home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());
        }
    }

    @Test
    public void memberDetailsThatCannotBeLoadedOfferToTryAgain() {
        signIn(member("ann"));
        // The handler throws, so this request fails. The launch should then show the retry message
        // instead of the home content.
        server.on("member/getBasicInfo", r -> {
            throw new IllegalStateException("the server fails");
        });
        phone.launch();
        assertTrue(phone.texts().contains("Network error. Please try again."));
    }

    @Test
    public void refusedTokenOpensIntro() {
        // Sets a token without signIn, so no member backs it.
        AppConfig.setAccessToken("stale");
        assertEquals(IntroActivity.class, phone.launch().getClass());
    }
}
