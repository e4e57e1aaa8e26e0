/*
 * Part of the stand-in for the app's server (see StandInServer): the notification/* endpoints,
 * the counts the home screen's menu shows and the list of what other members did.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.Store.Member;

class NotificationApi {

    /** Notifications per page (the app takes a page of 10 as "more may follow"). */
    static final int PAGE_SIZE = 10;

    static void register(final StandInServer s) {
        final Store store = s.store;
        // The newest notification each member has seen in the list (activity_id).
        final Map<Integer, Integer> lastSeen = new HashMap<>();

        s.on("notification/getCount", r -> {
            Member m = r.member();
            JsonObject list = new JsonObject();
            synchronized (store) {
                int seen = lastSeen.getOrDefault(m.id, 0);
                int unseen = 0;
                for (JsonObject n : store.notifications.getOrDefault(m.id, new ArrayList<>())) {
                    if (n.get("activity_id").getAsInt() > seen) {
                        unseen++;
                    }
                }
                list.addProperty("msgCount", store.unreadMessages.getOrDefault(m.id, 0));
                list.addProperty("actCount", unseen);
                list.addProperty("point", m.point);
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });

        s.on("notification/getNotification", r -> {
            Member m = r.member();
            // min_id 0 asks for the newest page; otherwise the page older than that activity_id.
            int minId = r.getInt("min_id", 0);
            JsonArray list = new JsonArray();
            synchronized (store) {
                List<JsonObject> all = store.notifications.getOrDefault(m.id, new ArrayList<>());
                for (int i = all.size() - 1; i >= 0 && list.size() < PAGE_SIZE; i--) {
                    JsonObject n = all.get(i);
                    if (minId == 0 || n.get("activity_id").getAsInt() < minId) {
                        list.add(n.deepCopy());
                    }
                }
                // Opening the list shows the newest ones: the menu's activity count starts again.
                if (minId == 0 && !all.isEmpty()) {
                    lastSeen.put(m.id, all.get(all.size() - 1).get("activity_id").getAsInt());
                }
            }
            JsonObject o = StandInServer.ok();
            if (list.size() == 0) {
                // The app's spelling.
                o.addProperty("msg", "EMPTY_NOITIFY");
            }
            o.add("list", list);
            return o;
        });
    }
}
