package com.fw.luvline;

import android.app.Activity;

import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Finding members and their profile pages (issue 8). */
public class FindMembersJobsTest extends AppTestBase {

    private Store.Member woman(String name) {
        Store.Member m = member(name);
        m.gender = "2";
        m.target = "1";
        return m;
    }

    /** Calls the server as this member's phone does (form POST), for setting up other members. */
    private JsonObject call(Store.Member m, String path, String... keyValues) throws IOException {
        StringBuilder form = new StringBuilder("access_token=" + server.store.issueTokens(m).get("token").getAsString());
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Uploads a photo to the member's page; the first becomes the profile picture. */
    private String photo(Store.Member m) throws IOException {
        String token = server.store.issueTokens(m).get("token").getAsString();
        byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n" + token
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.jpg\"\r\n\r\nnot a picture\r\n--b--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        String org = send("member/insertImage", "multipart/form-data; boundary=b", body)
                .getAsJsonObject("image").get("org").getAsString();
        if (m.profilePic.isEmpty()) {
            m.profilePic = org;
        }
        return org;
    }

    private JsonObject send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @Test
    public void explore() throws Exception {
        Store.Member ann = signIn(member("ann"));
        ann.point = 100;
        Store.Member bea = woman("bea");
        photo(bea);
        String second = photo(bea);
        phone.launch();
        Activity a = phone.tap("gridview", 3);
        System.out.println("CUR " + a + " TEXTS2 " + phone.texts());
        a = phone.tap("gallery", 1);
        System.out.println("CUR " + a + " TEXTS3 " + phone.texts());
        a = phone.tap("dialog_p_btn");
        System.out.println("CUR " + a + " TEXTS4 " + phone.texts() + ann.point + " " + second);
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null) System.out.println("FRAG " + f + " " + org.robolectric.util.ReflectionHelpers.getField(f.getView().findViewById(R.id.view_findfriend_top_item_gallery_img), "mUrl"));
        }
        phone.back();

        System.out.println("MODELS " + com.fw.luvline.utils.AppConfig.sFeatureModels + " " + com.fw.luvline.utils.ContentSnapshotTask.isSnaping);
        a = phone.tap("features_txt_container");
        System.out.println("MODELS " + com.fw.luvline.utils.AppConfig.sFeatureModels + " " + com.fw.luvline.utils.ContentSnapshotTask.isSnaping);
        a = phone.advance(java.time.Duration.ofSeconds(2));
        System.out.println("CUR " + a + " TEXTS5 " + phone.texts());
        a = phone.tap("feature_me_first_btn");
        System.out.println("CUR " + a + " TEXTS6 " + phone.texts() + ann.point);
        a = phone.tap("features_txt_container");
        System.out.println("CUR " + a + " TEXTS7 " + phone.texts() + ann.point);
    }
}
