/*
 * Part of the stand-in for the app's server (see StandInServer): members, passwords, tokens
 * and devices, kept in memory.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Store {

    /** A member as the server keeps it; detail() gives the fields of the app's MemberDetail. */
    public static class Member {
        public int id;
        public String username;
        public String email;
        public String password;
        public String gender = "";
        public String target = "";
        public String birthday = "";
        public String profilePic = "";
        public int point;
        public int like;
        public int view;
        public double lat;
        public double lng;
        /** Whether lat and lng hold a position the member's phone sent (common/updateLocation). */
        public boolean located;
        public String country = "";
        public String city = "";
        public long featureUntil;
        public String weiboId;
        public String facebookToken;
        public final List<String[]> social = new ArrayList<>();

        public JsonObject detail() {
            JsonObject d = new JsonObject();
            d.addProperty("member_id", String.valueOf(id));
            d.addProperty("username", username);
            d.addProperty("profile_pic", profilePic);
            d.addProperty("profile_image", profilePic);
            String[] ymd = birthday.isEmpty() ? new String[]{"", "", ""} : birthday.split("-");
            d.addProperty("bYear", ymd[0]);
            d.addProperty("bMonth", ymd.length > 1 ? ymd[1] : "");
            d.addProperty("bDay", ymd.length > 2 ? ymd[2] : "");
            d.addProperty("birthday", birthday);
            d.addProperty("age", age());
            d.addProperty("email", email == null ? "" : email);
            d.addProperty("target", target);
            d.addProperty("gender", gender);
            d.addProperty("like", String.valueOf(like));
            d.addProperty("view", String.valueOf(view));
            d.addProperty("point", String.valueOf(point));
            // the distance from whoever looks, in kilometres (TargetApi); unknown here
            d.addProperty("distinct", "");
            d.addProperty("is_staff", "0");
            d.addProperty("lat", String.valueOf(lat));
            d.addProperty("lng", String.valueOf(lng));
            d.addProperty("feature_date", (int) (featureUntil / 1000));
            d.addProperty("complete", gender.isEmpty() || target.isEmpty() ? 0 : 1);
            JsonArray s = new JsonArray();
            for (String[] entry : social) {
                JsonObject o = new JsonObject();
                o.addProperty("type", entry[0]);
                o.addProperty("token", entry[1]);
                o.addProperty("app_id", entry[2]);
                s.add(o);
            }
            d.add("social", s);
            return d;
        }

        /**
         * How far this member is from the other, in whole kilometres along the earth's surface;
         * empty (unknown) while either has no position.
         */
        String distanceTo(Member o) {
            if (!located || !o.located) {
                return "";
            }
            double a = Math.pow(Math.sin(Math.toRadians(o.lat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(o.lat)) * Math.pow(Math.sin(Math.toRadians(o.lng - lng) / 2), 2);
            return String.valueOf(Math.round(2 * 6371 * Math.asin(Math.sqrt(a))));
        }

        int age() {
            if (birthday.isEmpty()) {
                return 0;
            }
            int year = Integer.parseInt(birthday.substring(0, 4));
            return Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date())) - year;
        }
    }

    /**
     * How long an access token works: 7 days, so the app's renewal after 6 days
     * (AppConfig.sTimeToRefreshToken) comes while it still works.
     */
    public static final long ACCESS_TOKEN_LIFETIME = 7L * 24 * 3600 * 1000;

    private final StandInServer mServer;
    private final Map<Integer, Member> mMembers = new LinkedHashMap<>();
    private final Map<String, Integer> mAccessTokens = new HashMap<>();
    /** When each access token stops working (millis). */
    private final Map<String, Long> mAccessTokenExpiry = new HashMap<>();
    private final Map<String, Integer> mRefreshTokens = new HashMap<>();
    /** Registered push devices: uuid → member id. */
    public final Map<String, Integer> devices = new HashMap<>();
    /** The members each member has added as a friend (target/beAFriend). */
    public final Map<Integer, Set<Integer>> friends = new HashMap<>();
    /**
     * Stands in for Facebook, which can't be reached: the Facebook friends of each Facebook
     * account (known by the token a member links) who are not on the app, Facebook uid → name.
     * Friends on the app are the members who linked a Facebook account (target/getFriends).
     */
    public final Map<String, Map<String, String>> facebookFriends = new HashMap<>();
    /** Chat messages each member has not read yet (notification/getCount's msgCount). */
    public final Map<Integer, Integer> unreadMessages = new HashMap<>();
    /** What other members did to each member, oldest first (notification/getNotification). */
    public final Map<Integer, List<JsonObject>> notifications = new HashMap<>();
    private int mNextNotificationId = 1;
    /**
     * What common/getSetting answers, from data/settings.json; android_version and android_link
     * name the newest app release.
     */
    public final JsonObject settings = data("settings.json").getAsJsonObject();
    private int mNextId = 1;

    Store(StandInServer server) {
        mServer = server;
    }

    public synchronized Member addMember(String username, String email, String password) {
        Member m = new Member();
        m.id = mNextId++;
        m.username = username;
        m.email = email;
        m.password = password;
        mMembers.put(m.id, m);
        return m;
    }

    public synchronized Member member(int id) {
        return mMembers.get(id);
    }

    public synchronized Member memberByEmail(String email) {
        for (Member m : mMembers.values()) {
            if (m.email != null && m.email.equalsIgnoreCase(email)) {
                return m;
            }
        }
        return null;
    }

    public synchronized Member memberByName(String username) {
        for (Member m : mMembers.values()) {
            if (m.username.equalsIgnoreCase(username)) {
                return m;
            }
        }
        return null;
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(mMembers.values());
    }

    /** The member of an access token that is neither revoked nor expired. */
    public synchronized Member memberForToken(String token) {
        Integer id = token == null ? null : mAccessTokens.get(token);
        if (id == null || mAccessTokenExpiry.get(token) < System.currentTimeMillis()) {
            return null;
        }
        return mMembers.get(id);
    }

    /** Issues a new access and refresh token pair: {"token", "refresh_token"} on a success reply. */
    public synchronized JsonObject issueTokens(Member m) {
        return issueTokens(m, System.currentTimeMillis());
    }

    /**
     * Issues a pair as if at issuedAt: the access token works for ACCESS_TOKEN_LIFETIME from then;
     * the refresh token works once, at any time.
     */
    public synchronized JsonObject issueTokens(Member m, long issuedAt) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        mAccessTokens.put(access, m.id);
        mAccessTokenExpiry.put(access, issuedAt + ACCESS_TOKEN_LIFETIME);
        mRefreshTokens.put(refresh, m.id);
        JsonObject o = StandInServer.ok();
        o.addProperty("token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("member_id", String.valueOf(m.id));
        return o;
    }

    /**
     * Trades a refresh token for a new pair; the refresh token stops working, while the old
     * access token runs on to its expiry, as the app's requests already under way still carry it.
     */
    public synchronized JsonObject refresh(String refreshToken) {
        Integer id = refreshToken == null ? null : mRefreshTokens.remove(refreshToken);
        if (id == null) {
            return StandInServer.fail("TOKEN_EXPIRED");
        }
        return issueTokens(mMembers.get(id));
    }

    /** Ends every session of the member. */
    public synchronized void revokeTokens(Member m) {
        mAccessTokens.values().removeIf(v -> v == m.id);
        mRefreshTokens.values().removeIf(v -> v == m.id);
        mAccessTokenExpiry.keySet().retainAll(mAccessTokens.keySet());
    }

    /**
     * Records that {@code from} did something to {@code to}: the fields of the app's
     * NotificationDataModel (activity_id, target_id, date, image, target, message, keyword,
     * extra). Returns the record so the caller can add to it.
     */
    public synchronized JsonObject addNotification(Member to, Member from, String message, JsonObject extra) {
        JsonObject n = new JsonObject();
        n.addProperty("activity_id", mNextNotificationId++);
        n.addProperty("target_id", from.id);
        n.addProperty("date", now());
        n.addProperty("image", from.profilePic);
        n.addProperty("target", "member");
        n.addProperty("message", message);
        JsonArray keyword = new JsonArray();
        keyword.add(from.username);
        n.add("keyword", keyword);
        if (extra != null) {
            n.add("extra", extra);
        }
        notifications.computeIfAbsent(to.id, k -> new ArrayList<>()).add(n);
        return n;
    }

    /** Server time as the app reads it: yyyy-MM-dd HH:mm:ss in UTC. */
    public static String now() {
        return date(System.currentTimeMillis());
    }

    public static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A data file of the server (stubs/server/data), read from the class path. */
    public static JsonElement data(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/standin/data/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final Gson GSON = new Gson();
}
