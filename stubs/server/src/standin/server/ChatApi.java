/*
 * Part of the stand-in for the app's server (see StandInServer): the chat/* endpoints (rooms,
 * messages, uploads, event cards, room settings) and advertising/getAdvertising. Rooms and their
 * messages are kept in memory. chat/getChatRoom and chat/getChat are long polls: they answer at
 * once when something changed after the poller's cursor (the updated_date of the newest row of
 * its last reply) and otherwise wait for a change, answering {"status":"timeout","msg":"refresh"}
 * after POLL_WAIT_MS; a poller without a cursor gets the newest HISTORY_PAGE_SIZE messages of a
 * room, older ones come by chat/getPrevChat. The adverts are the server's data
 * (data/advertising.json), each member shown them in turn; their pictures are plain PNGs of the
 * colours the data names, saved with the uploads.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer.ApiError;
import standin.server.Store.Member;

class ChatApi {

    /** A long poll with nothing new answers "timeout" after this long (the app gives up at 40 s). */
    static final long POLL_WAIT_MS = 30000;
    /** Older messages per chat/getPrevChat page (the chat screen pages 20 rows at a time). */
    static final int HISTORY_PAGE_SIZE = 20;
    /** Cursors remembered per poller (member and room list or room). */
    private static final int CURSORS_KEPT = 64;

    static final String NOT_MEMBER = "NOT_MEMBER";
    static final String INVALID = "INVALID";
    static final String BLOCKED = "BLOCKED";
    static final String NO_HISTORY = "NO_HISTORY";

    /** When something changed: a number from one counter (orders changes within a second) and the time. */
    private static class Stamp {
        final long seq;
        final long millis;

        Stamp(long seq, long millis) {
            this.seq = seq;
            this.millis = millis;
        }
    }

    /** One message of a room. */
    private static class Msg {
        int id;
        int groupId;
        /** The sender; 0 for what the server itself posts (adverts). */
        int memberId;
        String type;
        String content = "";
        String image = "";
        String fastImage = "";
        String imageId = "";
        String deviceId = "";
        String created;
        Stamp changed;
        int eventId;
        String eventTitle = "";
        String eventImage = "";
        String venue = "";
        String fee = "";
        String displayDate = "";
        /** Members who turned the event card down (chat/rejectEvent). */
        final Set<Integer> rejectedBy = new HashSet<>();
    }

    /** One chat room: a one-to-one room (single) or a group. */
    private static class Room {
        int id;
        boolean single;
        /** The two members of a one-to-one room, whether or not they are in it now. */
        int[] pair;
        String title = "";
        String thumbnail = "";
        int ownerId;
        String created;
        final Set<Integer> members = new LinkedHashSet<>();
        /** Members who left or were removed; they get the room once more, marked deleted. */
        final Set<Integer> gone = new HashSet<>();
        /** Members who blocked the room (chat/block). */
        final Set<Integer> blockedBy = new HashSet<>();
        /** Messages each member has not read yet. */
        final Map<Integer, Integer> unread = new HashMap<>();
        final List<Msg> messages = new ArrayList<>();
        /** The last change every member sees (a message, the title, the picture, the members). */
        Stamp changed;
        /** The last change only one member sees (joined, left, blocked, read). */
        final Map<Integer, Stamp> changedFor = new HashMap<>();
    }

    /** Where a poller's cursor points: after a change number (a cursor this server gave) or a date. */
    private static class Since {
        long seq = -1;
        long millis = Long.MIN_VALUE;

        boolean isNews(Stamp s) {
            return seq >= 0 ? s.seq > seq : s.millis >= millis;
        }
    }

    /** Builds the rows a poll answers with; an empty array means nothing new yet. */
    private interface News {
        JsonArray find(Since since) throws ApiError;
    }

    /** The chat state of one server. Every read and change holds its lock; long polls wait on it. */
    private static class Chats {
        final StandInServer mServer;
        final Store mStore;
        final Map<Integer, Room> mRooms = new LinkedHashMap<>();
        /** Per poller: the cursors it was given, each with the change number it stood for. */
        final Map<String, LinkedHashMap<String, Long>> mCursors = new HashMap<>();
        long mSeq;
        int mNextRoomId = 1;
        int mNextMessageId = 1;

        Chats(StandInServer server) {
            mServer = server;
            mStore = server.store;
        }

        Stamp stamp() {
            return new Stamp(++mSeq, System.currentTimeMillis());
        }

        /** The room a request names, when the member is in it. */
        Room roomOf(Member m, String id) throws ApiError {
            Room room = mRooms.get(parseId(id));
            if (room == null || !room.members.contains(m.id)) {
                throw new ApiError(NOT_MEMBER);
            }
            return room;
        }

        Room newRoom(boolean single, int owner, List<Integer> members) {
            Room room = new Room();
            room.id = mNextRoomId++;
            room.single = single;
            room.ownerId = owner;
            room.created = Store.now();
            room.members.addAll(members);
            room.changed = stamp();
            mRooms.put(room.id, room);
            notifyAll();
            return room;
        }

        Room singleRoom(int a, int b) {
            for (Room room : mRooms.values()) {
                if (room.single && (room.pair[0] == a && room.pair[1] == b || room.pair[0] == b && room.pair[1] == a)) {
                    return room;
                }
            }
            return null;
        }

        /** Puts a member (back) into a room: the room shows up in their list again. */
        void join(Room room, int memberId) {
            room.members.add(memberId);
            room.gone.remove(memberId);
            room.changedFor.put(memberId, stamp());
            notifyAll();
        }

        /** Takes a member out of a room; the room's list row tells them it is gone. */
        void leave(Room room, int memberId) {
            room.members.remove(memberId);
            room.gone.add(memberId);
            if (!room.single) {
                room.blockedBy.remove(memberId);
                if (room.ownerId == memberId && !room.members.isEmpty()) {
                    room.ownerId = room.members.iterator().next();
                    room.changed = stamp();
                }
            }
            clearUnread(room, memberId);
            room.changedFor.put(memberId, stamp());
            notifyAll();
        }

        /** A blocked room takes no messages from the member who blocked it; nor a one-to-one room from either. */
        void checkCanPost(Room room, Member m) throws ApiError {
            if (room.blockedBy.contains(m.id) || room.single && !room.blockedBy.isEmpty()) {
                throw new ApiError(BLOCKED);
            }
        }

        /** Stores a message and wakes the room's pollers; the other members' unread counts go up. */
        Msg post(Room room, int senderId, String type) {
            Msg msg = new Msg();
            msg.id = mNextMessageId++;
            msg.groupId = room.id;
            msg.memberId = senderId;
            msg.type = type;
            msg.created = Store.now();
            msg.changed = stamp();
            room.messages.add(msg);
            room.changed = msg.changed;
            if (room.single && senderId != 0) {
                // a one-to-one chat someone had deleted comes back to them with the new message
                for (int id : room.pair) {
                    if (!room.members.contains(id)) {
                        join(room, id);
                    }
                }
            }
            if (!type.equals("advertising")) {
                for (int id : room.members) {
                    if (id != senderId && !room.blockedBy.contains(id)) {
                        room.unread.merge(id, 1, Integer::sum);
                        synchronized (mStore) {
                            mStore.unreadMessages.merge(id, 1, Integer::sum);
                        }
                    }
                }
            }
            notifyAll();
            return msg;
        }

        /** The member has read the room: their unread count for it (and in the total) goes back to 0. */
        void clearUnread(Room room, int memberId) {
            Integer n = room.unread.remove(memberId);
            if (n == null || n == 0) {
                return;
            }
            synchronized (mStore) {
                int left = mStore.unreadMessages.getOrDefault(memberId, 0) - n;
                if (left > 0) {
                    mStore.unreadMessages.put(memberId, left);
                } else {
                    mStore.unreadMessages.remove(memberId);
                }
            }
            room.changedFor.put(memberId, stamp());
            notifyAll();
        }

        /**
         * Answers a long poll: the rows news finds after the cursor, newest first, or after
         * waiting POLL_WAIT_MS with nothing new, {"status":"timeout","msg":"refresh"}.
         */
        synchronized JsonObject longPoll(String poller, String lastDate, News news) throws ApiError {
            long deadline = System.currentTimeMillis() + POLL_WAIT_MS;
            Since since = since(poller, lastDate);
            while (true) {
                JsonArray list = news.find(since);
                if (list.size() > 0) {
                    remember(poller, list.get(0).getAsJsonObject().get("updated_date").getAsString());
                    JsonObject o = StandInServer.ok();
                    o.add("list", list);
                    return o;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("status", "timeout");
                    o.addProperty("msg", "refresh");
                    return o;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ApiError("refresh");
                }
            }
        }

        Since since(String poller, String lastDate) {
            Since since = new Since();
            if (lastDate == null || lastDate.isEmpty()) {
                since.seq = 0;
                return since;
            }
            LinkedHashMap<String, Long> cursors = mCursors.get(poller);
            Long seq = cursors == null ? null : cursors.get(lastDate);
            if (seq != null) {
                since.seq = seq;
            } else {
                // a cursor this server never gave: everything from that second on
                since.millis = parseDate(lastDate);
            }
            return since;
        }

        /** The cursor the poller takes from this reply stands for every change made so far. */
        void remember(String poller, String cursor) {
            LinkedHashMap<String, Long> cursors = mCursors.computeIfAbsent(poller, k -> new LinkedHashMap<String, Long>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    return size() > CURSORS_KEPT;
                }
            });
            cursors.remove(cursor);
            cursors.put(cursor, mSeq);
        }

        /** When the room last changed for this member, or null when it is none of theirs. */
        Stamp changedFor(Room room, int memberId) {
            Stamp own = room.changedFor.get(memberId);
            if (room.members.contains(memberId)) {
                return own == null || room.changed.seq > own.seq ? room.changed : own;
            }
            return room.gone.contains(memberId) ? own : null;
        }

        /** The member's rooms changed after the cursor, as the app's model/ChatRoom, newest first. */
        JsonArray roomList(Member m, Since since) {
            List<Room> found = new ArrayList<>();
            final Map<Room, Stamp> stamps = new HashMap<>();
            for (Room room : mRooms.values()) {
                Stamp s = changedFor(room, m.id);
                if (s != null && since.isNews(s)) {
                    found.add(room);
                    stamps.put(room, s);
                }
            }
            found.sort((a, b) -> Long.compare(stamps.get(b).seq, stamps.get(a).seq));
            JsonArray list = new JsonArray();
            for (Room room : found) {
                list.add(roomJson(room, m, stamps.get(room)));
            }
            return list;
        }

        JsonObject roomJson(Room room, Member viewer, Stamp changed) {
            Msg last = room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1);
            Member sender = last == null ? null : mStore.member(last.memberId);
            JsonObject o = new JsonObject();
            o.addProperty("group_id", room.id);
            o.addProperty("title", title(room, viewer));
            o.addProperty("status", 1);
            o.addProperty("thumbnail", thumbnail(room, viewer));
            o.addProperty("content", last == null ? "" : preview(last));
            o.addProperty("username", sender == null ? "" : sender.username);
            o.addProperty("create_date", last == null ? room.created : last.created);
            o.addProperty("updated_date", Store.date(changed.millis));
            o.addProperty("is_single", room.single ? 1 : 0);
            o.addProperty("type", last == null ? "" : last.type);
            o.addProperty("owner_id", room.ownerId);
            o.addProperty("image_id", "");
            o.addProperty("deleted", room.members.contains(viewer.id) ? 0 : 1);
            o.addProperty("block", room.blockedBy.contains(viewer.id) ? 1 : 0);
            o.addProperty("read", room.unread.getOrDefault(viewer.id, 0) == 0 ? 1 : 0);
            return o;
        }

        /** A one-to-one room is named and pictured after the other member; a group by its own. */
        String title(Room room, Member viewer) {
            if (!room.single) {
                return room.title;
            }
            Member other = mStore.member(room.pair[0] == viewer.id ? room.pair[1] : room.pair[0]);
            return other == null ? "" : other.username;
        }

        String thumbnail(Room room, Member viewer) {
            if (!room.single) {
                return room.thumbnail;
            }
            Member other = mStore.member(room.pair[0] == viewer.id ? room.pair[1] : room.pair[0]);
            return other == null ? "" : other.profilePic;
        }

        /** What the room list shows of a message. */
        static String preview(Msg msg) {
            switch (msg.type) {
                case "image":
                    return "[Image]";
                case "file":
                    return "[File] " + msg.content;
                case "event":
                    return "[Event] " + msg.eventTitle;
                default:
                    return msg.content;
            }
        }

        /** The room's messages changed after the cursor, as the app's model/Chat, newest first. */
        JsonArray messages(Room room, Member viewer, Since since) {
            List<Msg> found = new ArrayList<>();
            for (Msg msg : room.messages) {
                if (since.isNews(msg.changed)) {
                    found.add(msg);
                }
            }
            found.sort((a, b) -> Long.compare(b.changed.seq, a.changed.seq));
            JsonArray list = new JsonArray();
            for (Msg msg : found) {
                list.add(messageJson(msg, viewer));
            }
            return list;
        }

        JsonObject messageJson(Msg msg, Member viewer) {
            Member sender = mStore.member(msg.memberId);
            JsonObject o = new JsonObject();
            o.addProperty("chat_history_id", msg.id);
            o.addProperty("group_id", msg.groupId);
            o.addProperty("member_id", msg.memberId);
            o.addProperty("username", sender == null ? "" : sender.username);
            o.addProperty("profile", sender == null ? "" : sender.profilePic);
            o.addProperty("type", msg.type);
            o.addProperty("content", msg.content);
            o.addProperty("image", msg.image);
            o.addProperty("fast_image", msg.fastImage);
            o.addProperty("image_id", msg.imageId);
            o.addProperty("device_id", msg.deviceId);
            o.addProperty("create_date", msg.created);
            o.addProperty("updated_date", Store.date(msg.changed.millis));
            o.addProperty("display_date", msg.displayDate);
            o.addProperty("deleted", 0);
            o.addProperty("event_id", msg.eventId);
            o.addProperty("event_title", msg.eventTitle);
            o.addProperty("event_image", msg.eventImage);
            o.addProperty("venus", msg.venue);
            o.addProperty("fee", msg.fee);
            int reply = 0;
            if (msg.type.equals("event")) {
                // 2 hides a card the member turned down; 1 says they have joined the event
                if (msg.rejectedBy.contains(viewer.id)) {
                    reply = 2;
                } else if (EventApi.joined(mServer, msg.eventId, viewer.id)) {
                    reply = 1;
                }
            }
            o.addProperty("event_reply", reply);
            return o;
        }

        /** The room as chat/chatRoomDetail gives it: roomInfo and members (for a one-to-one room, the other member first). */
        JsonObject detail(Room room, Member viewer) {
            JsonObject info = new JsonObject();
            info.addProperty("owner_id", room.ownerId);
            info.addProperty("block", room.blockedBy.contains(viewer.id) ? 1 : 0);
            info.addProperty("title", title(room, viewer));
            info.addProperty("thumbnail", thumbnail(room, viewer));
            info.addProperty("is_single", room.single ? 1 : 0);
            List<Integer> ids = new ArrayList<>(room.members);
            if (room.single) {
                ids.clear();
                ids.add(room.pair[0] == viewer.id ? room.pair[1] : room.pair[0]);
                ids.add(viewer.id);
            }
            JsonArray members = new JsonArray();
            for (int id : ids) {
                Member m = mStore.member(id);
                if (m == null) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("username", m.username);
                o.addProperty("thumbnail", m.profilePic);
                o.addProperty("member_id", m.id);
                o.addProperty("block", room.blockedBy.contains(m.id) ? 1 : 0);
                members.add(o);
            }
            JsonObject o = StandInServer.ok();
            o.add("roomInfo", info);
            o.add("members", members);
            return o;
        }
    }

    static void register(final StandInServer s) throws IOException {
        final Chats chats = new Chats(s);
        final Store store = s.store;
        final JsonArray adverts = adverts(s);

        s.on("chat/getChatRoom", r -> {
            final Member m = r.member();
            return chats.longPoll(m.id + ":rooms", r.get("last_date", ""), new News() {
                @Override
                public JsonArray find(Since since) {
                    return chats.roomList(m, since);
                }
            });
        });

        s.on("chat/getChat", r -> {
            final Member m = r.member();
            final String groupId = r.get("group_id");
            synchronized (chats) {
                chats.clearUnread(chats.roomOf(m, groupId), m.id);
            }
            final boolean first = r.get("last_date", "").isEmpty();
            return chats.longPoll(m.id + ":room:" + parseId(groupId), r.get("last_date", ""), new News() {
                @Override
                public JsonArray find(Since since) throws ApiError {
                    Room room = chats.roomOf(m, groupId);
                    JsonArray list = chats.messages(room, m, since);
                    // a poller without a cursor gets the newest page; older ones come by chat/getPrevChat
                    while (first && list.size() > HISTORY_PAGE_SIZE) {
                        list.remove(list.size() - 1);
                    }
                    if (list.size() > 0) {
                        chats.clearUnread(room, m.id);
                    }
                    return list;
                }
            });
        });

        s.on("chat/getPrevChat", r -> {
            Member m = r.member();
            int minId = r.getInt("min_id", 0);
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("group_id"));
                JsonArray list = new JsonArray();
                for (int i = room.messages.size() - 1; i >= 0 && list.size() < HISTORY_PAGE_SIZE; i--) {
                    Msg msg = room.messages.get(i);
                    if (minId <= 0 || msg.id < minId) {
                        list.add(chats.messageJson(msg, m));
                    }
                }
                if (list.size() == 0) {
                    return StandInServer.fail(NO_HISTORY);
                }
                JsonObject o = StandInServer.ok();
                o.add("list", list);
                return o;
            }
        });

        s.on("chat/send", r -> {
            Member m = r.member();
            String message = r.get("message");
            if (message == null || message.trim().isEmpty()) {
                return StandInServer.fail(INVALID);
            }
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                chats.checkCanPost(room, m);
                Msg msg = chats.post(room, m.id, r.get("msg_type", "msg"));
                msg.content = message;
                msg.deviceId = r.get("deviceID", "");
            }
            return StandInServer.ok();
        });

        s.on("chat/sendImage", r -> {
            Member m = r.member();
            if (r.file == null || r.file.length == 0) {
                return StandInServer.fail(INVALID);
            }
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                chats.checkCanPost(room, m);
                String url = s.saveUpload(r.file, r.get("fileName", r.fileName));
                Msg msg = chats.post(room, m.id, "image");
                msg.image = url;
                msg.fastImage = url;
                msg.imageId = String.valueOf(msg.id);
            }
            return StandInServer.ok();
        });

        s.on("chat/sendFile", r -> {
            Member m = r.member();
            if (r.file == null || r.file.length == 0) {
                return StandInServer.fail(INVALID);
            }
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                chats.checkCanPost(room, m);
                String name = r.get("fileName", r.fileName == null ? "file" : r.fileName);
                String url = s.saveUpload(r.file, name);
                Msg msg = chats.post(room, m.id, "file");
                msg.content = name;
                msg.image = url;
            }
            return StandInServer.ok();
        });

        s.on("chat/newChatRoom", r -> {
            Member m = r.member();
            List<Integer> ids = new ArrayList<>();
            ids.add(m.id);
            for (String value : indexed(r, "targets")) {
                Member target = store.member(parseId(value));
                if (target == null) {
                    return StandInServer.fail(INVALID);
                }
                if (!ids.contains(target.id)) {
                    ids.add(target.id);
                }
            }
            if (ids.size() < 2) {
                return StandInServer.fail(INVALID);
            }
            String title = r.get("title", "").trim();
            if (title.isEmpty()) {
                StringBuilder names = new StringBuilder();
                for (int id : ids.subList(1, ids.size())) {
                    names.append(names.length() == 0 ? "" : ", ").append(store.member(id).username);
                }
                title = names.toString();
            }
            Room room;
            synchronized (chats) {
                room = chats.newRoom(false, m.id, ids);
                room.title = title;
            }
            JsonObject o = StandInServer.ok();
            o.addProperty("room_id", room.id);
            return o;
        });

        s.on("chat/searchByMember", r -> {
            Member m = r.member();
            Member other = store.member(parseId(r.get("member_id")));
            if (other == null || other.id == m.id) {
                return StandInServer.fail(INVALID);
            }
            Room room;
            synchronized (chats) {
                room = chats.singleRoom(m.id, other.id);
                if (room == null) {
                    List<Integer> ids = new ArrayList<>();
                    ids.add(m.id);
                    ids.add(other.id);
                    room = chats.newRoom(true, m.id, ids);
                    room.pair = new int[]{m.id, other.id};
                } else if (!room.members.contains(m.id)) {
                    chats.join(room, m.id);
                }
            }
            JsonObject o = StandInServer.ok();
            o.addProperty("group_id", room.id);
            return o;
        });

        s.on("chat/eventPromotion", r -> {
            Member m = r.member();
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("group_id"));
                chats.checkCanPost(room, m);
                JsonObject event = EventApi.event(s, parseId(r.get("event_id")));
                if (event == null) {
                    return StandInServer.fail(INVALID);
                }
                if (event.get("ended").getAsBoolean()) {
                    return StandInServer.fail("END");
                }
                int quota = event.get("people_number").getAsInt();
                if (quota > 0 && event.get("attend_count").getAsInt() >= quota) {
                    return StandInServer.fail("FULL");
                }
                Msg msg = chats.post(room, m.id, "event");
                msg.eventId = event.get("event_id").getAsInt();
                msg.eventTitle = event.get("title").getAsString();
                msg.eventImage = event.get("thumbnail").getAsString();
                msg.venue = event.get("venus").getAsString();
                msg.fee = event.get("fee").getAsString();
                msg.displayDate = event.get("display_date").getAsString();
                msg.content = msg.eventTitle;
            }
            return StandInServer.ok();
        });

        s.on("chat/rejectEvent", r -> {
            Member m = r.member();
            int eventId = parseId(r.get("eventID"));
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("roomID"));
                boolean found = false;
                for (Msg msg : room.messages) {
                    if (msg.type.equals("event") && msg.eventId == eventId && msg.rejectedBy.add(m.id)) {
                        msg.changed = chats.stamp();
                        found = true;
                    }
                }
                if (!found) {
                    return StandInServer.fail(INVALID);
                }
                chats.notifyAll();
            }
            return StandInServer.ok();
        });

        s.on("chat/chatRoomDetail", r -> {
            Member m = r.member();
            synchronized (chats) {
                return chats.detail(chats.roomOf(m, r.get("groupID")), m);
            }
        });

        s.on("chat/updateGroupTitle", r -> {
            Member m = r.member();
            String title = r.get("title", "").trim();
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                if (room.single || title.isEmpty()) {
                    return StandInServer.fail(INVALID);
                }
                room.title = title;
                room.changed = chats.stamp();
                chats.notifyAll();
            }
            return StandInServer.ok();
        });

        s.on("chat/updateThumbnail", r -> {
            Member m = r.member();
            if (r.file == null || r.file.length == 0) {
                return StandInServer.fail(INVALID);
            }
            String url;
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                if (room.single) {
                    return StandInServer.fail(INVALID);
                }
                url = s.saveUpload(r.file, r.get("fileName", r.fileName));
                room.thumbnail = url;
                room.changed = chats.stamp();
                chats.notifyAll();
            }
            JsonObject image = new JsonObject();
            image.addProperty("image", url);
            JsonObject o = StandInServer.ok();
            o.add("image", image);
            return o;
        });

        s.on("chat/addMembers", r -> {
            Member m = r.member();
            List<Integer> ids = new ArrayList<>();
            for (String value : indexed(r, "targets")) {
                Member target = store.member(parseId(value));
                if (target == null) {
                    return StandInServer.fail(INVALID);
                }
                ids.add(target.id);
            }
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                if (room.single || ids.isEmpty()) {
                    return StandInServer.fail(INVALID);
                }
                for (int id : ids) {
                    if (!room.members.contains(id)) {
                        chats.join(room, id);
                    }
                }
                room.changed = chats.stamp();
            }
            return StandInServer.ok();
        });

        s.on("chat/deleteMember", r -> {
            Member m = r.member();
            int target = parseId(r.get("targetID"));
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                if (room.single || room.ownerId != m.id || target == m.id) {
                    return StandInServer.fail(INVALID);
                }
                if (!room.members.contains(target)) {
                    return StandInServer.fail(NOT_MEMBER);
                }
                chats.leave(room, target);
                room.changed = chats.stamp();
            }
            return StandInServer.ok();
        });

        s.on("chat/block", r -> {
            Member m = r.member();
            int block;
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                if (!room.blockedBy.remove(m.id)) {
                    room.blockedBy.add(m.id);
                }
                block = room.blockedBy.contains(m.id) ? 1 : 0;
                if (block == 1) {
                    chats.clearUnread(room, m.id);
                }
                // the member's own row changes; the others see the lock in the member list
                room.changedFor.put(m.id, chats.stamp());
                chats.notifyAll();
            }
            JsonObject o = StandInServer.ok();
            o.addProperty("block", block);
            return o;
        });

        s.on("chat/delete", r -> {
            Member m = r.member();
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                chats.leave(room, m.id);
            }
            return StandInServer.ok();
        });

        s.on("chat/requestAdvertising", r -> {
            Member m = r.member();
            if (adverts.size() == 0) {
                return StandInServer.fail(INVALID);
            }
            JsonObject advert = adverts.get(0).getAsJsonObject();
            synchronized (chats) {
                Room room = chats.roomOf(m, r.get("groupID"));
                Msg msg = chats.post(room, 0, "advertising");
                msg.content = advert.get("title").getAsString();
                msg.image = advert.get("thumbnail").getAsString();
            }
            return StandInServer.ok();
        });

        // each member is shown the adverts in turn: the list starts with the next one each time
        final Map<Integer, Integer> advertTurns = new HashMap<>();
        s.on("advertising/getAdvertising", r -> {
            Member m = r.member();
            int turn;
            synchronized (advertTurns) {
                turn = advertTurns.merge(m.id, 1, Integer::sum) - 1;
            }
            JsonArray list = new JsonArray();
            for (int i = 0; i < adverts.size(); i++) {
                list.add(adverts.get((turn + i) % adverts.size()).deepCopy());
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });
    }

    /**
     * The adverts of data/advertising.json as the app's model/Advertising reads them; a picture
     * given as a colour ("#rrggbb") becomes a plain PNG of it, served with the uploads.
     */
    private static JsonArray adverts(StandInServer s) throws IOException {
        JsonArray adverts = Store.data("advertising.json").getAsJsonArray();
        for (JsonElement el : adverts) {
            JsonObject advert = el.getAsJsonObject();
            String id = advert.get("advertising_id").getAsString();
            for (String key : new String[]{"thumbnail", "logo_on", "logo_off"}) {
                String value = advert.has(key) ? advert.get(key).getAsString() : "";
                if (value.startsWith("#")) {
                    boolean logo = key.startsWith("logo");
                    advert.addProperty(key, s.saveUpload(EventApi.png(logo ? 48 : 640, logo ? 48 : 240, value),
                            "advert" + id + "_" + key + ".png"));
                }
            }
        }
        return adverts;
    }

    /** The values of a form's indexed keys (name[0], name[1], ...) in index order. */
    private static List<String> indexed(StandInServer.Request r, String name) {
        Pattern p = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]");
        TreeMap<Integer, String> found = new TreeMap<>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            Matcher matcher = p.matcher(e.getKey());
            if (matcher.matches()) {
                found.put(Integer.parseInt(matcher.group(1)), e.getValue());
            }
        }
        return new ArrayList<>(found.values());
    }

    /** A numeric id from a request; anything else is -1, which names nothing. */
    private static int parseId(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A date in the app's format, in milliseconds; one that can't be read counts from the start. */
    private static long parseDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(date).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }
}
