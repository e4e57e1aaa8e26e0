package com.fw.luvline;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.server.Store;

public class ChatJobsTest extends AppTestBase {

    /** An HTTP call to the stand-in server as member m (the other side of a chat). */
    private JsonObject call(Store.Member m, String path, String... keyValues) throws Exception {
        StringBuilder q = new StringBuilder("access_token=").append(server.store.issueTokens(m).get("token").getAsString());
        for (int i = 0; i < keyValues.length; i += 2) {
            q.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path + "?" + q).openConnection();
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void scratch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Store.Member a = signIn(member("a"));
        Store.Member b = member("b");
        int room = call(b, "chat/searchByMember", "member_id", "" + a.id).get("group_id").getAsInt();
        call(b, "chat/send", "groupID", "" + room, "message", "hello from b");
        phone.launch();
        System.out.println("FG>>" + FWApp.isAppInForeground());
        phone.menu("home");
        phone.tap("list_slidermenu", 2);
        for (int i = 0; i < 5; i++) phone.settle();
        System.out.println("LIST>>" + phone.texts());
        phone.tap("listview", 0);
        for (int i = 0; i < 5; i++) phone.settle();
        System.out.println("CHAT>> " + phone.current() + "\n" + phone.texts());
    }
}
