/*
 * Part of the stand-in for the app's server (see StandInServer): the event/* endpoints. The
 * events, their categories and regions are the server's data (data/events.json, filters.json);
 * what members do to them (applications, payments, bookmarks, comments) is kept in memory.
 * Dates are relative to the day the server starts, so some events are always coming and some
 * over. Each event's pictures are plain PNGs of the colours the data names, saved with the
 * uploads and served back at the URLs the replies carry.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.server.StandInServer.ApiError;
import standin.server.Store.Member;

public class EventApi {

    /**
     * Confirms that a payment really happened: ref and raw are what the app got back from the
     * payment provider (PayPal's payment id and its whole confirmation), amount and currency what
     * the application costs. The billing stand-in that can vouch for a receipt installs one with
     * setPaymentCheck; without one no payment is accepted.
     */
    interface PaymentCheck {
        boolean confirms(String ref, String raw, double amount, String currency);
    }

    /** The app charges event fees in this currency (EventApplyActivity.FIXED_PAYPAL_CURRENCY). */
    static final String CURRENCY = "HKD";
    /** Rows per page of the event lists (PartyListActivity.FIXED_PAGE_SIZE). */
    static final int PAGE_SIZE = 8;
    /** Rows per page of participants: the participant tab only ever asks for page 1. */
    static final int ATTENDS_PAGE_SIZE = 20;
    /** Comments per page of a notice's thread. */
    static final int COMMENT_PAGE_SIZE = 10;
    static final String PAYMENT_METHOD_PAYPAL = "Paypal";

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Map<StandInServer, EventApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<StandInServer, EventApi>());
    private static final Map<StandInServer, PaymentCheck> PAYMENT_CHECKS = Collections.synchronizedMap(new WeakHashMap<StandInServer, PaymentCheck>());

    /** One event: its data-file record plus what the server works out for it. */
    private static class Ev {
        int id;
        JsonObject data;
        long start;
        long end;
        String created;
        final List<String> photos = new ArrayList<>();
    }

    /** One member's application to join an event; its id is the app's payment_id. */
    private static class Application {
        int id;
        int eventId;
        int memberId;
        String name;
        String phone;
        String email;
        int qty;
        double amount;
        String date;
        /** Joined: free or paid at the door on applying, paid by PayPal once event/payment confirms. */
        boolean confirmed;
        String paymentRef;
    }

    private static class Comment {
        int id;
        int topicId;
        int memberId;
        String content;
        String date;
    }

    private final Store mStore;
    private final List<Ev> mEvents = new ArrayList<>();
    private final JsonObject mFilters;
    private final List<Application> mApplications = new ArrayList<>();
    /** Each member's bookmarked event ids, in the order they were saved. */
    private final Map<Integer, Set<Integer>> mBookmarks = new HashMap<>();
    private final List<Comment> mComments = new ArrayList<>();
    private final Set<String> mUsedPaymentRefs = new HashSet<>();
    private int mNextApplicationId = 1;
    private int mNextCommentId = 1;
    /** How much later than the real time it is for this server's events (see passTime). */
    private long mTimePassed;

    private EventApi(StandInServer s) throws IOException {
        mStore = s.store;
        mFilters = Store.data("filters.json").getAsJsonObject();
        long today = System.currentTimeMillis() / DAY * DAY;
        String created = Store.now();
        for (JsonElement el : Store.data("events.json").getAsJsonObject().getAsJsonArray("events")) {
            JsonObject d = el.getAsJsonObject();
            Ev e = new Ev();
            e.id = d.get("id").getAsInt();
            e.data = d;
            String[] hm = d.get("start_time").getAsString().split(":");
            e.start = today + d.get("start_days").getAsLong() * DAY
                    + (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60 * 1000;
            e.end = e.start + d.get("hours").getAsLong() * 60 * 60 * 1000;
            e.created = created;
            double ratio = d.get("ratio").getAsDouble();
            int n = 0;
            for (JsonElement colour : d.getAsJsonArray("photos")) {
                e.photos.add(s.saveUpload(png(480, (int) Math.round(480 * ratio), colour.getAsString()),
                        "event" + e.id + "_" + (n++) + ".png"));
            }
            mEvents.add(e);
        }
    }

    static void register(final StandInServer s) throws IOException {
        final EventApi api = new EventApi(s);
        final Store store = s.store;
        INSTANCES.put(s, api);

        s.on("event/getFilters", r -> {
            r.member();
            JsonObject o = StandInServer.ok();
            o.add("cat_list", api.mFilters.get("cat_list").deepCopy());
            o.add("location_list", api.mFilters.get("location_list").deepCopy());
            return o;
        });

        s.on("event/getCategory", r -> {
            r.member();
            JsonArray list = new JsonArray();
            for (JsonElement c : api.mFilters.getAsJsonArray("cat_list")) {
                if (c.getAsJsonObject().get("category_id").getAsInt() != 0) {
                    list.add(c.deepCopy());
                }
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });

        // Events not over yet, soonest first; 0 for the category (filter) or region (location)
        // means any.
        s.on("event/getEvents", r -> {
            r.member();
            int category = r.getInt("filter", 0);
            int location = r.getInt("location", 0);
            synchronized (store) {
                long now = api.now();
                List<Ev> found = new ArrayList<>();
                for (Ev e : api.mEvents) {
                    if (e.end > now
                            && (category == 0 || e.data.get("category_id").getAsInt() == category)
                            && (location == 0 || e.data.get("location_id").getAsInt() == location)) {
                        found.add(e);
                    }
                }
                found.sort(Comparator.comparingLong(e -> e.start));
                return api.eventList(found, r.getInt("page", 1));
            }
        });

        s.on("event/detail", r -> {
            Member m = r.member();
            synchronized (store) {
                Ev e = api.find(r.get("event_id"));
                JsonObject d = new JsonObject();
                d.add("event", api.eventJson(e));
                JsonArray details = new JsonArray();
                for (JsonElement section : e.data.getAsJsonArray("details")) {
                    details.add(section.deepCopy());
                }
                d.add("details", details);
                d.addProperty("bookmark", api.bookmarks(m.id).contains(e.id) ? 1 : 0);
                JsonArray images = new JsonArray();
                for (int i = 0; i < e.photos.size(); i++) {
                    JsonObject img = new JsonObject();
                    img.addProperty("id", String.valueOf(i + 1));
                    img.addProperty("image_id", String.valueOf(i + 1));
                    img.addProperty("path", e.photos.get(i));
                    img.addProperty("small_path", e.photos.get(i));
                    img.addProperty("org", e.photos.get(i));
                    img.addProperty("status", "1");
                    images.add(img);
                }
                d.add("images", images);
                d.addProperty("attendCount", api.attendCount(e));
                d.addProperty("attended", api.joined(e.id, m.id) ? 1 : 0);
                JsonObject o = StandInServer.ok();
                o.add("detail", d);
                return o;
            }
        });

        // The event's notice; its comment thread is topic event_topic_id (one per event, same id).
        s.on("event/eventChat", r -> {
            r.member();
            synchronized (store) {
                Ev e = api.find(r.get("eventID"));
                if (!e.data.has("notice")) {
                    return StandInServer.fail("EMPTY_RECORD");
                }
                JsonObject notice = e.data.getAsJsonObject("notice");
                JsonObject d = new JsonObject();
                d.addProperty("id", String.valueOf(e.id));
                d.addProperty("event_id", String.valueOf(e.id));
                d.addProperty("event_topic_id", String.valueOf(e.id));
                d.addProperty("title", notice.get("title").getAsString());
                d.addProperty("content", notice.get("content").getAsString());
                d.addProperty("image", e.photos.isEmpty() ? "" : e.photos.get(0));
                d.addProperty("language", "en");
                d.addProperty("ordering", "0");
                d.addProperty("status", "1");
                d.addProperty("create_date", e.created);
                d.addProperty("updated_date", e.created);
                d.addProperty("deleted", "0");
                JsonObject o = StandInServer.ok();
                o.add("detail", d);
                return o;
            }
        });

        // Newest first: last_id "0" gives the newest comments, any other id the ones before it.
        // The app reverses each page and keeps its oldest id as the next cursor.
        s.on("event/comments", r -> {
            r.member();
            synchronized (store) {
                Ev e = api.find(r.get("topic_id"));
                int lastId = r.getInt("last_id", 0);
                List<Comment> older = new ArrayList<>();
                int total = 0;
                for (Comment c : api.mComments) {
                    if (c.topicId == e.id) {
                        total++;
                        if (lastId == 0 || c.id < lastId) {
                            older.add(c);
                        }
                    }
                }
                if (older.isEmpty()) {
                    JsonObject o = StandInServer.ok();
                    o.addProperty("msg", "EMPTY_TOPIC");
                    o.addProperty("total", total);
                    o.add("list", new JsonArray());
                    return o;
                }
                JsonArray list = new JsonArray();
                for (int i = older.size() - 1; i >= 0 && list.size() < COMMENT_PAGE_SIZE; i--) {
                    list.add(api.commentJson(older.get(i)));
                }
                JsonObject o = StandInServer.ok();
                o.addProperty("total", total);
                o.add("list", list);
                return o;
            }
        });

        s.on("event/post", r -> {
            Member m = r.member();
            String message = r.get("message", "").trim();
            if (message.isEmpty()) {
                throw new ApiError("INVALID");
            }
            synchronized (store) {
                Ev e = api.find(r.get("topicID"));
                Comment c = new Comment();
                c.id = api.mNextCommentId++;
                c.topicId = e.id;
                c.memberId = m.id;
                c.content = message;
                c.date = Store.now();
                api.mComments.add(c);
                JsonObject o = StandInServer.ok();
                o.add("comment", api.commentJson(c));
                return o;
            }
        });

        // Joining: a free event, or one paid at the door, is joined at once; a PayPal event is
        // held as an unpaid application (payment_id) until event/payment confirms it.
        s.on("event/apply", r -> {
            Member m = r.member();
            String name = r.get("name", "").trim();
            String phone = r.get("phone", "").trim();
            String email = r.get("email", "").trim();
            int qty = r.getInt("qty", 0);
            if (name.isEmpty() || phone.isEmpty() || email.isEmpty() || qty < 1) {
                throw new ApiError("INVALID");
            }
            synchronized (store) {
                Ev e = api.find(r.get("event_id"));
                if (e.end <= api.now()) {
                    return StandInServer.fail("END");
                }
                int perTime = e.data.get("number_every_time").getAsInt();
                if (perTime > 0 && qty > perTime) {
                    throw new ApiError("INVALID");
                }
                if (!"no".equalsIgnoreCase(e.data.get("once").getAsString()) && api.joined(e.id, m.id)) {
                    return StandInServer.fail("JOINED");
                }
                if (!api.hasRoom(e, qty)) {
                    return StandInServer.fail("FULL");
                }
                // A new application replaces the member's earlier one that was never paid.
                api.mApplications.removeIf(a -> a.eventId == e.id && a.memberId == m.id && !a.confirmed);
                Application a = new Application();
                a.id = api.mNextApplicationId++;
                a.eventId = e.id;
                a.memberId = m.id;
                a.name = name;
                a.phone = phone;
                a.email = email;
                a.qty = qty;
                a.amount = fee(e) * qty;
                a.date = Store.now();
                a.confirmed = !needsPayment(e);
                api.mApplications.add(a);
                JsonObject o = StandInServer.ok();
                o.addProperty("payment_id", String.valueOf(a.id));
                o.addProperty("paid", a.confirmed ? 1 : 0);
                return o;
            }
        });

        // Paying an application: only a payment the installed PaymentCheck vouches for is taken.
        s.on("event/payment", r -> {
            Member m = r.member();
            String ref = r.get("ref", "");
            String raw = r.get("raw", "");
            synchronized (store) {
                Application a = null;
                for (Application x : api.mApplications) {
                    if (String.valueOf(x.id).equals(r.get("payment_id")) && x.memberId == m.id) {
                        a = x;
                    }
                }
                if (a == null || a.confirmed || ref.isEmpty() || api.mUsedPaymentRefs.contains(ref)) {
                    throw new ApiError("INVALID");
                }
                Ev e = api.event(a.eventId);
                if (e.end <= api.now()) {
                    return StandInServer.fail("END");
                }
                if (!api.hasRoom(e, a.qty)) {
                    return StandInServer.fail("FULL");
                }
                PaymentCheck check = PAYMENT_CHECKS.get(s);
                if (check == null || !check.confirms(ref, raw, a.amount, CURRENCY)) {
                    return StandInServer.fail("UNPAID");
                }
                api.mUsedPaymentRefs.add(ref);
                a.paymentRef = ref;
                a.confirmed = true;
                return StandInServer.ok();
            }
        });

        // Members who joined, first to join first; each member once.
        s.on("event/getAttends", r -> {
            r.member();
            synchronized (store) {
                Ev e = api.find(r.get("event_id"));
                List<Integer> ids = new ArrayList<>();
                for (Application a : api.mApplications) {
                    if (a.eventId == e.id && a.confirmed && !ids.contains(a.memberId)) {
                        ids.add(a.memberId);
                    }
                }
                JsonArray list = new JsonArray();
                for (Integer id : page(ids, r.getInt("page", 1), ATTENDS_PAGE_SIZE)) {
                    list.add(memberJson(store.member(id)));
                }
                JsonObject o = StandInServer.ok();
                o.addProperty("total", ids.size());
                o.add("list", list);
                return o;
            }
        });

        s.on("event/bookmark", r -> {
            Member m = r.member();
            synchronized (store) {
                Ev e = api.find(r.get("event_id"));
                Set<Integer> saved = api.bookmarks(m.id);
                boolean now = !saved.remove(e.id);
                if (now) {
                    saved.add(e.id);
                }
                JsonObject o = StandInServer.ok();
                o.addProperty("now", now ? 1 : 0);
                return o;
            }
        });

        // Saved events, last saved first.
        s.on("event/getBookmark", r -> {
            Member m = r.member();
            synchronized (store) {
                List<Ev> found = new ArrayList<>();
                for (Integer id : api.bookmarks(m.id)) {
                    found.add(0, api.event(id));
                }
                return api.eventList(found, r.getInt("page", 1));
            }
        });

        // Every event the member joined, latest first.
        s.on("event/getHistory", r -> {
            Member m = r.member();
            synchronized (store) {
                List<Ev> found = api.eventsOf(m.id, true);
                found.sort(Comparator.comparingLong((Ev e) -> e.start).reversed());
                return api.eventList(found, r.getInt("page", 1));
            }
        });

        // Joined events not over yet, soonest first.
        s.on("event/getComingEvent", r -> {
            Member m = r.member();
            synchronized (store) {
                long now = api.now();
                List<Ev> found = api.eventsOf(m.id, true);
                found.removeIf(e -> e.end <= now);
                found.sort(Comparator.comparingLong(e -> e.start));
                return api.eventList(found, r.getInt("page", 1));
            }
        });

        // Joined events that are over, latest first.
        s.on("event/getEndedEvent", r -> {
            Member m = r.member();
            synchronized (store) {
                long now = api.now();
                List<Ev> found = api.eventsOf(m.id, true);
                found.removeIf(e -> e.end > now);
                found.sort(Comparator.comparingLong((Ev e) -> e.start).reversed());
                return api.eventList(found, r.getInt("page", 1));
            }
        });

        // Events applied for but not paid yet (and not joined otherwise), soonest first.
        s.on("event/getPendingEvent", r -> {
            Member m = r.member();
            synchronized (store) {
                long now = api.now();
                List<Ev> found = api.eventsOf(m.id, false);
                found.removeIf(e -> e.end <= now || api.joined(e.id, m.id));
                found.sort(Comparator.comparingLong(e -> e.start));
                return api.eventList(found, r.getInt("page", 1));
            }
        });

        // The member's friends who joined an event that is not over, with that event.
        s.on("event/getEventFriend", r -> {
            Member m = r.member();
            synchronized (store) {
                long now = api.now();
                Set<Integer> friends = store.friends.get(m.id);
                JsonArray list = new JsonArray();
                Set<String> seen = new HashSet<>();
                for (Application a : api.mApplications) {
                    Ev e = api.event(a.eventId);
                    if (a.confirmed && e.end > now && friends != null && friends.contains(a.memberId)
                            && seen.add(a.memberId + "/" + a.eventId)) {
                        JsonObject f = memberJson(store.member(a.memberId));
                        f.addProperty("event_id", String.valueOf(e.id));
                        f.addProperty("title", e.data.get("title").getAsString());
                        list.add(f);
                    }
                }
                JsonObject o = StandInServer.ok();
                o.add("list", list);
                return o;
            }
        });
    }

    /**
     * For tests only: lets time pass for this server's events, so that an event joined now can be
     * over later (events that are over can't be joined).
     */
    public static void passTime(StandInServer s, long millis) {
        EventApi api = INSTANCES.get(s);
        synchronized (s.store) {
            api.mTimePassed += millis;
        }
    }

    /** The time events are measured against. */
    private long now() {
        return System.currentTimeMillis() + mTimePassed;
    }

    /**
     * Lets the billing stand-in vouch for payments of event fees on this server (see
     * PaymentCheck). Until one is set, event/payment accepts nothing.
     */
    static void setPaymentCheck(StandInServer s, PaymentCheck check) {
        PAYMENT_CHECKS.put(s, check);
    }

    /**
     * One event with the fields of the app's Event model (title, venus, fee, display_date,
     * thumbnail, attend_count, people_number, remind_day, ...), or null for an unknown id. For
     * other areas, such as the event cards of chat/eventPromotion: the event is full when
     * attend_count >= people_number and over when its "ended" is true.
     */
    static JsonObject event(StandInServer s, int id) {
        EventApi api = INSTANCES.get(s);
        if (api == null) {
            return null;
        }
        synchronized (s.store) {
            Ev e = api.event(id);
            if (e == null) {
                return null;
            }
            JsonObject o = api.eventJson(e);
            o.addProperty("ended", e.end <= api.now());
            return o;
        }
    }

    /** Whether the member has joined the event (applied, and paid where a fee is paid in the app). */
    static boolean joined(StandInServer s, int eventId, int memberId) {
        EventApi api = INSTANCES.get(s);
        if (api == null) {
            return false;
        }
        synchronized (s.store) {
            return api.joined(eventId, memberId);
        }
    }

    private Ev event(int id) {
        for (Ev e : mEvents) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** The event a request names; an id that isn't one is refused. */
    private Ev find(String id) throws ApiError {
        Ev e = null;
        try {
            e = event(Integer.parseInt(id == null ? "" : id.trim()));
        } catch (NumberFormatException ignored) {
        }
        if (e == null) {
            throw new ApiError("INVALID");
        }
        return e;
    }

    private Set<Integer> bookmarks(int memberId) {
        return mBookmarks.computeIfAbsent(memberId, k -> new LinkedHashSet<>());
    }

    private boolean joined(int eventId, int memberId) {
        for (Application a : mApplications) {
            if (a.eventId == eventId && a.memberId == memberId && a.confirmed) {
                return true;
            }
        }
        return false;
    }

    /** Places taken: those held outside the app plus every joined application's quantity. */
    private int attendCount(Ev e) {
        int count = e.data.get("reserved").getAsInt();
        for (Application a : mApplications) {
            if (a.eventId == e.id && a.confirmed) {
                count += a.qty;
            }
        }
        return count;
    }

    private boolean hasRoom(Ev e, int qty) {
        int quota = e.data.get("people_number").getAsInt();
        return quota == 0 || attendCount(e) + qty <= quota;
    }

    /** The distinct events the member has joined (confirmed) or holds an unpaid application for. */
    private List<Ev> eventsOf(int memberId, boolean confirmed) {
        List<Ev> found = new ArrayList<>();
        for (Application a : mApplications) {
            Ev e = event(a.eventId);
            if (a.memberId == memberId && a.confirmed == confirmed && !found.contains(e)) {
                found.add(e);
            }
        }
        return found;
    }

    private static double fee(Ev e) {
        try {
            return Double.parseDouble(e.data.get("fee").getAsString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean needsPayment(Ev e) {
        return fee(e) > 0 && PAYMENT_METHOD_PAYPAL.equalsIgnoreCase(e.data.get("payment_method").getAsString());
    }

    private JsonObject eventList(List<Ev> events, int page) {
        JsonArray list = new JsonArray();
        for (Ev e : page(events, page, PAGE_SIZE)) {
            list.add(eventJson(e));
        }
        JsonObject o = StandInServer.ok();
        o.addProperty("total", events.size());
        o.add("list", list);
        return o;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private JsonObject eventJson(Ev e) {
        JsonObject d = e.data;
        long now = now();
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(e.id));
        o.addProperty("event_id", String.valueOf(e.id));
        o.addProperty("title", d.get("title").getAsString());
        o.addProperty("category", String.valueOf(d.get("category_id").getAsInt()));
        o.addProperty("location_id", String.valueOf(d.get("location_id").getAsInt()));
        o.addProperty("region", title(mFilters.getAsJsonArray("location_list"), "location_id", d.get("location_id").getAsInt()));
        o.addProperty("venus", d.get("venue").getAsString());
        o.addProperty("fee", d.get("fee").getAsString());
        o.addProperty("payment_method", d.get("payment_method").getAsString());
        o.addProperty("people_number", d.get("people_number").getAsInt());
        o.addProperty("attend_count", attendCount(e));
        o.addProperty("number_every_time", d.get("number_every_time").getAsInt());
        o.addProperty("once", d.get("once").getAsString());
        // days to go by the calendar (UTC): an event the day after tomorrow is 2 days away
        o.addProperty("remind_day", (int) Math.max(0, e.start / DAY - now / DAY));
        o.addProperty("start_date", Store.date(e.start));
        o.addProperty("end_date", Store.date(e.end));
        o.addProperty("display_date", displayDate(e.start));
        o.addProperty("thumbnail", e.photos.isEmpty() ? "" : e.photos.get(0));
        o.addProperty("ratio", d.get("ratio").getAsFloat());
        o.addProperty("color", d.get("color").getAsString());
        o.addProperty("font_color", d.get("font_color").getAsString());
        o.addProperty("tnc", d.get("tnc").getAsString());
        o.addProperty("language", "en");
        o.addProperty("status", "1");
        o.addProperty("ordering", String.valueOf(mEvents.indexOf(e)));
        o.addProperty("create_date", e.created);
        o.addProperty("updated_date", e.created);
        o.addProperty("deleted", "0");
        return o;
    }

    private JsonObject commentJson(Comment c) {
        Member m = mStore.member(c.memberId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("event_comment_id", String.valueOf(c.id));
        o.addProperty("event_topic_id", String.valueOf(c.topicId));
        o.addProperty("member_id", String.valueOf(c.memberId));
        o.addProperty("username", m.username);
        o.addProperty("profile", m.profilePic);
        o.addProperty("content", c.content);
        o.addProperty("create_date", c.date);
        o.addProperty("deleted", "0");
        o.addProperty("status", "1");
        return o;
    }

    /** A member as the app's FriendListItemModel reads one. */
    private static JsonObject memberJson(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("member_id", String.valueOf(m.id));
        o.addProperty("username", m.username);
        o.addProperty("profile_pic", m.profilePic);
        o.addProperty("like", String.valueOf(m.like));
        return o;
    }

    private static String title(JsonArray list, String key, int id) {
        for (JsonElement el : list) {
            if (el.getAsJsonObject().get(key).getAsInt() == id) {
                return el.getAsJsonObject().get("title").getAsString();
            }
        }
        return "";
    }

    private static String displayDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A plain PNG of one colour ("#rrggbb"). */
    static byte[] png(int width, int height, String colour) throws IOException {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
