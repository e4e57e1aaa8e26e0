package com.fw.luvline;

import android.app.Activity;

import com.fw.luvline.activity.IntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer mServer;
    private AppDriver mPhone;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0);
        mPhone = new AppDriver(mServer);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void opensIntroWithoutSavedLogin() {
        Activity a = mPhone.launch();
        System.out.println(mPhone.texts());
        assertEquals(IntroActivity.class, a.getClass());
    }
}
