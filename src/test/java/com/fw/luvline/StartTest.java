package com.fw.luvline;

import android.app.Activity;

import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.IntroActivity;
import com.fw.luvline.utils.AppConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Opening the app from its launcher (issue 5). */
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
        System.out.println(phone.texts());
    }

    @Test
    public void refusedTokenOpensIntro() {
        AppConfig.setAccessToken("stale");
        assertEquals(IntroActivity.class, phone.launch().getClass());
    }
}
