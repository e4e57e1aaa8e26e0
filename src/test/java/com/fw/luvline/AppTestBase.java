package com.fw.luvline;

import com.fw.luvline.utils.AppConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import standin.server.Store;

/**
 * Starts the stand-in server on a free port of 127.0.0.1 for each test and points the app and
 * a phone (AppDriver) at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected AppDriver phone;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        phone = new AppDriver(server);
    }

    @After
    public void stopServer() {
        phone.close();
        server.stop();
    }

    /** A member the server knows, with gender and target set. */
    protected Store.Member member(String name) {
        Store.Member m = server.store.addMember(name, name + "@example.com", "secret1");
        m.gender = "1";
        m.target = "2";
        return m;
    }

    /** Saves a login of this member on the phone, as a sign-in does. */
    protected Store.Member signIn(Store.Member m) {
        JsonObject tokens = server.store.issueTokens(m);
        AppConfig.setAccessToken(tokens.get("token").getAsString());
        AppConfig.setRefreshToken(tokens.get("refresh_token").getAsString());
        AppConfig.setLastAccessTokenTime(System.currentTimeMillis());
        return m;
    }
}
