/*
 * Part of the stand-in for the app's server (see StandInServer): the target/* endpoints (finding
 * other members, their profile pages, friends, likes, unlocking photos) and purchase/featureMe
 * (paying points to be featured).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.MemberApi.Image;
import standin.server.MemberApi.Profiles;
import standin.server.StandInServer.ApiError;
import standin.server.Store.Member;

class TargetApi {

    /** Members per page of the grids and friend lists (pages count from 1). */
    static final int PAGE_SIZE = 20;
    /** Rows of the top list; the app's rank suffixes cover 31 at most. */
    static final int TOP_SIZE = 10;

    /** What members did to each other's pages. */
    static class State {
        /** The members each member likes. */
        final Map<Integer, Set<Integer>> likes = new HashMap<>();
        /** Photos each member has unlocked: image id → purchase id. */
        final Map<Integer, Map<Integer, Integer>> unlocked = new HashMap<>();
        int nextPurchaseId = 1;
    }

    static void register(final StandInServer s) {
        final Store store = s.store;
        final Profiles profiles = MemberApi.profiles(s);
        final State state = new State();
        final JsonObject settings = Store.data("settings.json").getAsJsonObject();
        final int unlockPoint = settings.get("unlock_point").getAsInt();
        final JsonArray features = settings.getAsJsonArray("feature");

        s.on("target/getTarget", r -> {
            Member me = r.member();
            List<JsonObject> items = new ArrayList<>();
            synchronized (store) {
                List<Member> all = store.members();
                // Newest members first.
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (wanted(me, all.get(i))) {
                        items.add(listItem(profiles, me, all.get(i)));
                    }
                }
            }
            return listReply(page(items, r.getInt("page", 1)), "EMPTY_RECORD");
        });

        s.on("target/getTop", r -> {
            Member me = r.member();
            JsonArray list = new JsonArray();
            synchronized (store) {
                List<Member> top = new ArrayList<>();
                for (Member m : store.members()) {
                    if (wanted(me, m)) {
                        top.add(m);
                    }
                }
                // Most liked first; among equals, the earlier member.
                top.sort(Comparator.comparingInt((Member m) -> -m.like).thenComparingInt(m -> m.id));
                for (Member m : top.subList(0, Math.min(TOP_SIZE, top.size()))) {
                    JsonObject row = new JsonObject();
                    row.add("member", publicDetail(me, m));
                    row.add("images", galleryJson(profiles, state, me, m));
                    list.add(row);
                }
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });

        s.on("target/getRandomTarget", r -> {
            Member me = r.member();
            List<JsonObject> items = new ArrayList<>();
            synchronized (store) {
                List<Member> all = store.members();
                Collections.shuffle(all);
                for (Member m : all) {
                    if (wanted(me, m) && items.size() < PAGE_SIZE) {
                        items.add(listItem(profiles, me, m));
                    }
                }
            }
            return listReply(items, "EMPTY_RECORD");
        });

        s.on("target/searchTarget", r -> {
            Member me = r.member();
            String keyword = r.get("keyword", "").trim().toLowerCase();
            List<JsonObject> items = new ArrayList<>();
            synchronized (store) {
                for (Member m : store.members()) {
                    if (m != me && m.username.toLowerCase().contains(keyword)) {
                        items.add(listItem(profiles, me, m));
                    }
                }
            }
            return listReply(page(items, r.getInt("page", 1)), "EMPTY_RECORD");
        });

        s.on("target/getFeatureMe", r -> {
            Member me = r.member();
            long now = System.currentTimeMillis();
            List<JsonObject> items = new ArrayList<>();
            synchronized (store) {
                // Whoever paid for it is shown to everyone, themself included (the strip is
                // reloaded after paying), the longest-running first.
                List<Member> featured = new ArrayList<>();
                for (Member m : store.members()) {
                    if (m.featureUntil > now) {
                        featured.add(m);
                    }
                }
                featured.sort(Comparator.comparingLong((Member m) -> -m.featureUntil));
                for (Member m : featured) {
                    items.add(listItem(profiles, me, m));
                }
            }
            return listReply(items, "EMPTY_RECORD");
        });

        s.on("target/getDetail", r -> {
            Member me = r.member();
            JsonObject person = new JsonObject();
            synchronized (store) {
                Member m = store.member(r.getInt("id", 0));
                if (m == null) {
                    throw new ApiError("USER_NOT_EXIST");
                }
                person.add("basic", publicDetail(me, m));
                person.addProperty("like", state.likes.getOrDefault(me.id, new HashSet<>()).contains(m.id) ? "1" : "0");
                person.addProperty("friend", store.friends.getOrDefault(me.id, new HashSet<>()).contains(m.id) ? "1" : "0");
                person.add("images", galleryJson(profiles, state, me, m));
                person.add("gift", GiftApi.received(s, m.id));
                person.add("detail", MemberApi.sectionsJson(profiles, m));
            }
            JsonObject o = StandInServer.ok();
            o.add("person", person);
            return o;
        });

        s.on("target/beAFriend", r -> {
            Member me = r.member();
            boolean was;
            synchronized (store) {
                Member m = other(store, me, r.getInt("id", 0));
                Set<Integer> mine = store.friends.computeIfAbsent(me.id, k -> new HashSet<>());
                was = mine.remove(m.id);
                if (!was) {
                    mine.add(m.id);
                    store.addNotification(m, me, me.username + " added you as a friend", null)
                            .addProperty("target", "member");
                }
            }
            // "now" is what was true before this call: "1" tells the app the friend was removed.
            JsonObject o = StandInServer.ok();
            o.addProperty("now", was ? "1" : "0");
            return o;
        });

        s.on("target/like", r -> {
            Member me = r.member();
            boolean was;
            synchronized (store) {
                Member m = other(store, me, r.getInt("id", 0));
                Set<Integer> mine = state.likes.computeIfAbsent(me.id, k -> new HashSet<>());
                was = mine.remove(m.id);
                if (was) {
                    m.like--;
                } else {
                    mine.add(m.id);
                    m.like++;
                    store.addNotification(m, me, me.username + " likes you", null)
                            .addProperty("target", "member");
                }
            }
            JsonObject o = StandInServer.ok();
            o.addProperty("now", was ? "1" : "0");
            return o;
        });

        s.on("target/unlockPhoto", r -> {
            Member me = r.member();
            Image img;
            synchronized (store) {
                img = profiles.image(r.getInt("member_image_id", 0));
                if (img == null) {
                    throw new ApiError("INVALID");
                }
                if (locked(profiles, state, me, store.member(img.memberId), img)) {
                    if (me.point < unlockPoint) {
                        throw new ApiError("NOT_ENOUGH_POINT");
                    }
                    me.point -= unlockPoint;
                    state.unlocked.computeIfAbsent(me.id, k -> new HashMap<>()).put(img.id, state.nextPurchaseId++);
                }
            }
            JsonObject o = StandInServer.ok();
            o.addProperty("org", img.org);
            return o;
        });

        s.on("target/getFriends", r -> {
            Member me = r.member();
            String keyword = r.get("keyword", "").trim().toLowerCase();
            String type = r.get("type", "");
            List<JsonObject> items = new ArrayList<>();
            synchronized (store) {
                if (type.equals("luvline")) {
                    for (int id : store.friends.getOrDefault(me.id, new HashSet<>())) {
                        Member m = store.member(id);
                        if (m.username.toLowerCase().contains(keyword)) {
                            items.add(listItem(profiles, me, m));
                        }
                    }
                } else if (type.equals("facebook")) {
                    // No Facebook here to ask for the friend list: the member's Facebook friends on
                    // the app are the other members who linked a Facebook account, the others are
                    // in store.facebookFriends.
                    if (me.facebookToken == null) {
                        throw new ApiError("NO_SOCIAL");
                    }
                    for (Member m : store.members()) {
                        if (m != me && m.facebookToken != null && m.username.toLowerCase().contains(keyword)) {
                            JsonObject item = new JsonObject();
                            item.addProperty("name", m.username);
                            item.addProperty("username", m.username);
                            item.addProperty("member_id", String.valueOf(m.id));
                            item.addProperty("profile_pic", m.profilePic);
                            item.addProperty("pic_square", m.profilePic);
                            item.addProperty("is_app_user", true);
                            items.add(item);
                        }
                    }
                    Map<String, String> outside = store.facebookFriends.getOrDefault(me.facebookToken, new HashMap<>());
                    for (Map.Entry<String, String> f : outside.entrySet()) {
                        if (f.getValue().toLowerCase().contains(keyword)) {
                            JsonObject item = new JsonObject();
                            item.addProperty("uid", f.getKey());
                            item.addProperty("name", f.getValue());
                            item.addProperty("username", f.getValue());
                            item.addProperty("is_app_user", false);
                            items.add(item);
                        }
                    }
                } else {
                    throw new ApiError("INVALID");
                }
            }
            items.sort(Comparator.comparing((JsonObject o) -> o.get("username").getAsString().toLowerCase()));
            return listReply(page(items, r.getInt("page", 1)), "EMPTY_FRIEND");
        });

        s.on("target/checkFriendExist", r -> {
            r.member();
            if (!"weibo".equals(r.get("type"))) {
                throw new ApiError("INVALID");
            }
            JsonArray list = new JsonArray();
            for (String uid : r.get("ids", "").split(",")) {
                for (Member m : store.members()) {
                    if (!uid.trim().isEmpty() && uid.trim().equals(m.weiboId)) {
                        list.add(uid.trim());
                    }
                }
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });

        s.on("purchase/featureMe", r -> {
            Member me = r.member();
            int type = r.getInt("type", 0);
            if (type < 1 || type > features.size()) {
                throw new ApiError("INVALID");
            }
            JsonObject feature = features.get(type - 1).getAsJsonObject();
            int cost = feature.get("point").getAsInt();
            long hours = feature.get("hour").getAsLong();
            synchronized (store) {
                if (me.point < cost) {
                    throw new ApiError("NOT_ENOUGH_POINT");
                }
                me.point -= cost;
                // Buying again while featured adds to the time left.
                me.featureUntil = Math.max(me.featureUntil, System.currentTimeMillis()) + hours * 3600 * 1000;
            }
            return StandInServer.ok();
        });
    }

    /** Whether {@code m} belongs in {@code me}'s grids: someone else, of the gender me looks for. */
    private static boolean wanted(Member me, Member m) {
        if (m == me) {
            return false;
        }
        // target "3" (or none chosen) is both.
        return me.target.equals("3") || me.target.isEmpty() || me.target.equals(m.gender);
    }

    /** The member with this id, when it is someone other than me. */
    private static Member other(Store store, Member me, int id) throws ApiError {
        Member m = store.member(id);
        if (m == null) {
            throw new ApiError("USER_NOT_EXIST");
        }
        if (m == me) {
            throw new ApiError("INVALID");
        }
        return m;
    }

    /**
     * One member in a list: the fields of the app's FriendListItemModel, MemberAbs and the chat
     * screens' ChatRoomSelectionItem (int id).
     */
    private static JsonObject listItem(Profiles profiles, Member me, Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("member_id", String.valueOf(m.id));
        o.addProperty("username", m.username);
        o.addProperty("profile_pic", m.profilePic);
        o.addProperty("like", String.valueOf(m.like));
        o.addProperty("percent", profiles.percent(me, m));
        return o;
    }

    /**
     * A member's MemberDetail as someone else sees it: without email, linked accounts or points,
     * with the distance between them.
     */
    private static JsonObject publicDetail(Member me, Member m) {
        JsonObject d = m.detail();
        if (m != me) {
            d.remove("email");
            d.remove("point");
            d.addProperty("distinct", m.distanceTo(me));
            d.add("social", new JsonArray());
        }
        return d;
    }

    /** Whether the photo shows only blurred to me: another member's, not the first, not bought. */
    private static boolean locked(Profiles profiles, State state, Member me, Member owner, Image img) {
        if (owner == me) {
            return false;
        }
        List<Image> gallery = profiles.gallery(owner);
        return !gallery.isEmpty() && gallery.get(0) != img
                && !state.unlocked.getOrDefault(me.id, new HashMap<>()).containsKey(img.id);
    }

    /**
     * The owner's photos as the app's gallery reads them: the first always whole, a bought one with
     * its image_purchase_id, the rest blurred (path, small_path and org are the blurred preview).
     */
    private static JsonArray galleryJson(Profiles profiles, State state, Member me, Member owner) {
        JsonArray out = new JsonArray();
        Map<Integer, Integer> bought = state.unlocked.getOrDefault(me.id, new HashMap<>());
        for (Image img : profiles.gallery(owner)) {
            boolean locked = locked(profiles, state, me, owner, img);
            String purchaseId = null;
            if (owner == me) {
                purchaseId = String.valueOf(img.id);
            } else if (bought.containsKey(img.id)) {
                purchaseId = String.valueOf(bought.get(img.id));
            }
            out.add(MemberApi.imageJson(img, owner, locked, purchaseId));
        }
        return out;
    }

    /** Page {@code page} (from 1) of the items. */
    private static List<JsonObject> page(List<JsonObject> items, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        if (from >= items.size()) {
            return new ArrayList<>();
        }
        return items.subList(from, Math.min(items.size(), from + PAGE_SIZE));
    }

    /** {"list": [...]} on success, or the app's empty word as msg when there is nothing. */
    private static JsonElement listReply(List<JsonObject> items, String emptyWord) {
        JsonObject o = StandInServer.ok();
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            list.add(item);
        }
        o.add("list", list);
        if (items.isEmpty()) {
            o.addProperty("msg", emptyWord);
        }
        return o;
    }
}
