/*
 * Part of the stand-in for the app's server (see StandInServer): the gift/* endpoints. The gift
 * catalogue is the server's data (data/gifts.json); each category's and gift's picture is a plain
 * PNG of the colour the data names, saved with the uploads and served back at the URL the replies
 * carry. Sending a gift costs the sender its fee in points; the gifts members received are kept in
 * memory and received(server, member) gives them, in the app's GiftReceived shape, to whoever
 * shows a member's gifts (target/getDetail's "gift").
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import standin.server.Store.Member;

class GiftApi {

    /** Gifts per page of a category (GiftCategoryActivity's FIXED_MAX_NUMBER_GET_FROM_INTERNET). */
    static final int PAGE_SIZE = 10;
    /** Cells per page of the three-column grids (categories, received gifts). */
    static final int GRID_PAGE_SIZE = 12;
    /** The sender's points don't cover the gift's fee (the word FeatureMeActivity also uses). */
    static final String NOT_ENOUGH_POINT = "NOT_ENOUGH_POINT";
    /** The notification's target that makes FragmentNotification open the gift card. */
    static final String NOTIFICATION_TARGET_GIFT = "gift";

    private static final int THUMBNAIL_SIZE = 200;
    private static final Map<StandInServer, GiftApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<StandInServer, GiftApi>());

    /** One gift sent: who sent which gift to whom, and when. */
    private static class Sent {
        int giftId;
        int senderId;
        int receiverId;
        String date;
    }

    private final Store mStore;
    /** The categories in the app's GiftCategory shape, in catalogue order. */
    private final List<JsonObject> mCategories = new ArrayList<>();
    /** The gifts in the app's Gift shape by gift_id, in catalogue order. */
    private final Map<Integer, JsonObject> mGifts = new LinkedHashMap<>();
    /** Every gift sent, oldest first. */
    private final List<Sent> mSent = new ArrayList<>();

    private GiftApi(StandInServer s) throws IOException {
        mStore = s.store;
        JsonObject data = Store.data("gifts.json").getAsJsonObject();
        for (JsonElement el : data.getAsJsonArray("categories")) {
            JsonObject d = el.getAsJsonObject();
            int id = d.get("gift_category_id").getAsInt();
            JsonObject c = new JsonObject();
            c.addProperty("gift_category_id", id);
            c.addProperty("title", d.get("title").getAsString());
            c.addProperty("thumbnail", s.saveUpload(png(d.get("color").getAsString()), "gift_category" + id + ".png"));
            mCategories.add(c);
        }
        for (JsonElement el : data.getAsJsonArray("gifts")) {
            JsonObject d = el.getAsJsonObject();
            int id = d.get("gift_id").getAsInt();
            JsonObject g = new JsonObject();
            g.addProperty("gift_id", id);
            g.addProperty("gift_category_id", d.get("gift_category_id").getAsInt());
            g.addProperty("title", d.get("title").getAsString());
            g.addProperty("fee", d.get("fee").getAsInt());
            g.addProperty("thumbnail", s.saveUpload(png(d.get("color").getAsString()), "gift" + id + ".png"));
            mGifts.put(id, g);
        }
    }

    static void register(final StandInServer s) throws IOException {
        final GiftApi api = new GiftApi(s);
        final Store store = s.store;
        INSTANCES.put(s, api);

        s.on("gift/getCategory", r -> {
            r.member();
            return page(api.mCategories, r.getInt("page", 1), GRID_PAGE_SIZE);
        });

        s.on("gift/getGift", r -> {
            r.member();
            int category = r.getInt("categoryID", 0);
            List<JsonObject> gifts = new ArrayList<>();
            for (JsonObject g : api.mGifts.values()) {
                if (g.get("gift_category_id").getAsInt() == category) {
                    gifts.add(g);
                }
            }
            return page(gifts, r.getInt("page", 1), PAGE_SIZE);
        });

        // The gift's fee comes off the sender's points; the receiver keeps the gift and is told.
        s.on("gift/sendGift", r -> {
            Member m = r.member();
            synchronized (store) {
                JsonObject gift = api.mGifts.get(r.getInt("giftID", 0));
                Member target = store.member(r.getInt("targetID", 0));
                if (gift == null || target == null || target.id == m.id) {
                    return StandInServer.fail("INVALID");
                }
                int fee = gift.get("fee").getAsInt();
                if (m.point < fee) {
                    return StandInServer.fail(NOT_ENOUGH_POINT);
                }
                m.point -= fee;
                Sent sent = new Sent();
                sent.giftId = gift.get("gift_id").getAsInt();
                sent.senderId = m.id;
                sent.receiverId = target.id;
                sent.date = Store.now();
                api.mSent.add(sent);
                JsonObject n = store.addNotification(target, m,
                        m.username + " sent you a gift: " + gift.get("title").getAsString(), api.receivedJson(sent));
                n.addProperty("target", NOTIFICATION_TARGET_GIFT);
            }
            return StandInServer.ok();
        });

        // The signed-in member's gifts, or with targetID another member's; newest first.
        s.on("gift/receivedGift", r -> {
            Member m = r.member();
            int memberId = m.id;
            if (r.get("targetID") != null) {
                Member target = store.member(r.getInt("targetID", 0));
                if (target == null) {
                    return StandInServer.fail("INVALID");
                }
                memberId = target.id;
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement el : received(s, memberId)) {
                rows.add(el.getAsJsonObject());
            }
            return page(rows, r.getInt("page", 1), GRID_PAGE_SIZE);
        });
    }

    /**
     * Every gift the member has received, newest first, in the app's GiftReceived shape: the gift
     * (gift_id, title, thumbnail), the sender (sender_id, and member_id, which the app opens as
     * the sender; username, profile_pic) and create_date. Empty when the server has no gifts.
     */
    static JsonArray received(StandInServer s, int memberId) {
        JsonArray list = new JsonArray();
        GiftApi api = INSTANCES.get(s);
        if (api == null) {
            return list;
        }
        synchronized (api.mStore) {
            for (int i = api.mSent.size() - 1; i >= 0; i--) {
                Sent sent = api.mSent.get(i);
                if (sent.receiverId == memberId) {
                    list.add(api.receivedJson(sent));
                }
            }
        }
        return list;
    }

    private JsonObject receivedJson(Sent sent) {
        JsonObject gift = mGifts.get(sent.giftId);
        Member sender = mStore.member(sent.senderId);
        JsonObject o = new JsonObject();
        o.addProperty("sender_id", String.valueOf(sender.id));
        o.addProperty("member_id", String.valueOf(sender.id));
        o.addProperty("username", sender.username);
        o.addProperty("profile_pic", sender.profilePic);
        o.addProperty("gift_id", sent.giftId);
        o.addProperty("title", gift.get("title").getAsString());
        o.addProperty("thumbnail", gift.get("thumbnail").getAsString());
        o.addProperty("create_date", sent.date);
        return o;
    }

    /** One page (from 1) of rows as {"list": [...]}; past the last row, msg EMPTY_RECORD. */
    private static JsonObject page(List<JsonObject> rows, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        JsonObject o = StandInServer.ok();
        if (from >= rows.size()) {
            o.addProperty("msg", "EMPTY_RECORD");
            return o;
        }
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(from + size, rows.size()); i++) {
            list.add(rows.get(i).deepCopy());
        }
        o.add("list", list);
        return o;
    }

    /** A plain square PNG of one colour ("#rrggbb"). */
    private static byte[] png(String colour) throws IOException {
        BufferedImage image = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
