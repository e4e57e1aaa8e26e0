/*
 * Part of the stand-in for the app's server (see StandInServer): the common/* endpoints
 * (accounts, sessions, devices, settings, location, social links) and log/logSpeed.
 */
package standin.server;

import com.google.gson.JsonObject;

import standin.server.StandInServer.ApiError;
import standin.server.Store.Member;

class CommonApi {

    /** The Weibo stand-in signs a member in with a token of this form for its uid. */
    static final String WEIBO_TOKEN_PREFIX = "weibo-token-";

    static void register(final StandInServer s) {
        final Store store = s.store;

        s.on("common/getSetting", r -> {
            JsonObject o;
            synchronized (store) {
                o = store.settings.deepCopy();
            }
            o.addProperty("status", "success");
            o.addProperty("msg", "success");
            return o;
        });

        s.on("common/register", r -> {
            String name = r.get("nickname", "").trim();
            String email = r.get("email", "").trim();
            String password = r.get("password", "");
            if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
                return StandInServer.fail("INVALID");
            }
            if (!password.equals(r.get("confirm_password"))) {
                return StandInServer.fail("PASSWORD_NOT_EQ");
            }
            synchronized (store) {
                if (store.memberByName(name) != null || store.memberByEmail(email) != null) {
                    return StandInServer.fail("USER_EXIST");
                }
                Member m = store.addMember(name, email, password);
                m.gender = r.get("gender", "");
                m.target = r.get("target_gender", "");
                return store.issueTokens(m);
            }
        });

        s.on("common/login", r -> {
            Member m;
            if (r.get("weibo_token") != null) {
                m = weiboMember(store, r.get("weibo_token"), r.get("weibo_id"));
            } else if (r.get("facebook_token") != null) {
                m = facebookMember(store, r.get("facebook_token"));
            } else {
                m = store.memberByEmail(r.get("email", ""));
                if (m != null && !m.password.equals(r.get("password"))) {
                    return StandInServer.fail("PASSWORD_NOT_EQ");
                }
            }
            if (m == null) {
                return StandInServer.fail("INVALID");
            }
            return store.issueTokens(m);
        });

        s.on("common/weiboRegister", r -> {
            String token = r.get("weibo_token", "");
            String uid = r.get("userID", "");
            if (!token.equals(WEIBO_TOKEN_PREFIX + uid) || uid.isEmpty()) {
                return StandInServer.fail("INVALID");
            }
            synchronized (store) {
                if (weiboMember(store, token, uid) != null) {
                    return StandInServer.fail("USER_EXIST");
                }
                Member m = store.addMember(r.get("name", "weibo" + uid), null, null);
                m.weiboId = uid;
                m.gender = r.get("gender", "");
                m.profilePic = r.get("profilePic", "");
                m.social.add(new String[]{"weibo", token, uid});
                return store.issueTokens(m);
            }
        });

        s.on("common/facebookregister", r -> {
            String token = r.get("facebook_token", "");
            if (token.isEmpty()) {
                return StandInServer.fail("INVALID");
            }
            synchronized (store) {
                if (facebookMember(store, token) != null) {
                    return StandInServer.fail("USER_EXIST");
                }
                Member m = store.addMember("fb" + Math.abs(token.hashCode()), null, null);
                m.facebookToken = token;
                m.social.add(new String[]{"facebook", token, ""});
                return store.issueTokens(m);
            }
        });

        s.on("common/checkLogined", r -> {
            r.member();
            return StandInServer.ok();
        });

        s.on("common/refresh_token", r -> store.refresh(r.get("refresh_token")));

        s.on("common/forgetPassword", r -> {
            if (store.memberByEmail(r.get("email", "")) == null) {
                return StandInServer.fail("INVALID");
            }
            return StandInServer.ok();
        });

        s.on("common/completeRegister", r -> {
            Member m = r.member();
            m.password = r.get("password", m.password);
            m.gender = r.get("gender", m.gender);
            m.target = r.get("target", m.target);
            return StandInServer.ok();
        });

        s.on("common/registerDevice", r -> {
            Member m = r.member();
            synchronized (store) {
                store.devices.put(r.get("uuid", ""), m.id);
            }
            return StandInServer.ok();
        });

        s.on("common/unregisterDevice", r -> {
            synchronized (store) {
                Integer id = store.devices.remove(r.get("uuid", ""));
                if (id == null) {
                    return StandInServer.fail("INVALID");
                }
                store.revokeTokens(store.member(id));
            }
            return StandInServer.ok();
        });

        s.on("common/updateLocation", r -> {
            Member m = r.member();
            try {
                m.lat = Double.parseDouble(r.get("lat"));
                m.lng = Double.parseDouble(r.get("lng"));
                m.located = true;
            } catch (RuntimeException e) {
                throw new ApiError("INVALID");
            }
            m.country = r.get("country", "");
            m.city = r.get("city", "");
            return StandInServer.ok();
        });

        s.on("common/linkSocial", r -> {
            Member m = r.member();
            String token = r.get("fb_token", "");
            Member other = facebookMember(store, token);
            if (token.isEmpty()) {
                return StandInServer.fail("INVALID");
            }
            if (other != null && other != m) {
                // the app tells the member this Facebook account belongs to another member
                return StandInServer.fail("ACCOUNT_USED");
            }
            m.facebookToken = token;
            m.social.removeIf(e -> e[0].equals("facebook"));
            m.social.add(new String[]{"facebook", token, ""});
            return StandInServer.ok();
        });

        s.on("common/linkSocialWeibo", r -> {
            Member m = r.member();
            String uid = r.get("wb_userID", "");
            String token = r.get("wb_token", "");
            Member other = weiboMember(store, token, uid);
            if (!token.equals(WEIBO_TOKEN_PREFIX + uid)) {
                return StandInServer.fail("INVALID");
            }
            if (other != null && other != m) {
                return StandInServer.fail("ACCOUNT_USED");
            }
            m.weiboId = uid;
            m.social.removeIf(e -> e[0].equals("weibo"));
            m.social.add(new String[]{"weibo", token, uid});
            return StandInServer.ok();
        });

        s.on("log/logSpeed", r -> StandInServer.ok());
    }

    /** The member signed up with this Weibo account, if the token is the stand-in's for that uid. */
    static Member weiboMember(Store store, String token, String uid) {
        if (uid == null || !(WEIBO_TOKEN_PREFIX + uid).equals(token)) {
            return null;
        }
        for (Member m : store.members()) {
            if (uid.equals(m.weiboId)) {
                return m;
            }
        }
        return null;
    }

    static Member facebookMember(Store store, String token) {
        for (Member m : store.members()) {
            if (token != null && token.equals(m.facebookToken)) {
                return m;
            }
        }
        return null;
    }
}
