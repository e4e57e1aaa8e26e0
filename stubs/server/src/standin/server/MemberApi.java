/*
 * Part of the stand-in for the app's server (see StandInServer): the member/* endpoints about
 * the signed-in member's own account and profile page (birthday, the four profile sections,
 * photos, questions, account settings).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import standin.server.StandInServer.ApiError;
import standin.server.Store.Member;

class MemberApi {

    /** Photos the getImageList grid shows per request, continuing after last_id. */
    static final int IMAGE_PAGE_SIZE = 20;
    /** Longest side of an image's small_path copy. */
    private static final int SMALL_SIZE = 240;
    /** Longest side of the locked preview; it is drawn from a copy 24 times smaller, so it is a blur. */
    private static final int PREVIEW_SIZE = 480;
    private static final int PREVIEW_SHRINK = 24;

    /** One photo a member uploaded: the upload and the two copies the server makes of it. */
    static class Image {
        int id;
        int memberId;
        String org;
        String small;
        String preview;
    }

    /**
     * What members put on their profile pages, shared with TargetApi (other members' view of the
     * page): photos, the four sections and question answers.
     */
    static class Profiles {
        /** Each member's photos, oldest first. */
        final Map<Integer, List<Image>> images = new HashMap<>();
        /** Each member's sections by type ("1" to "4"): {type, content, char_list}. */
        final Map<Integer, Map<String, JsonObject>> sections = new HashMap<>();
        /** Answers about oneself and about the wanted partner: member → question index → answer. */
        final Map<Integer, Map<Integer, Integer>> myAnswers = new HashMap<>();
        final Map<Integer, Map<Integer, Integer>> targetAnswers = new HashMap<>();
        int nextImageId = 1;

        Image image(int id) {
            for (List<Image> list : images.values()) {
                for (Image img : list) {
                    if (img.id == id) {
                        return img;
                    }
                }
            }
            return null;
        }

        /**
         * The member's photos in the order other members' galleries show them: the profile
         * picture first (the app always shows the first one unlocked), then the newest first.
         */
        List<Image> gallery(Member m) {
            List<Image> out = new ArrayList<>();
            List<Image> list = images.getOrDefault(m.id, new ArrayList<>());
            for (int i = list.size() - 1; i >= 0; i--) {
                Image img = list.get(i);
                if (img.org.equals(m.profilePic)) {
                    out.add(0, img);
                } else {
                    out.add(img);
                }
            }
            return out;
        }

        /**
         * How well {@code other} answers about themself what {@code viewer} wants in a partner, in
         * percent over the questions both have answered; "0" when there is nothing to compare.
         */
        String percent(Member viewer, Member other) {
            Map<Integer, Integer> wanted = targetAnswers.getOrDefault(viewer.id, new HashMap<>());
            Map<Integer, Integer> theirs = myAnswers.getOrDefault(other.id, new HashMap<>());
            int asked = 0;
            int matched = 0;
            for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
                Integer answer = theirs.get(e.getKey());
                if (answer != null) {
                    asked++;
                    if (answer.equals(e.getValue())) {
                        matched++;
                    }
                }
            }
            return asked == 0 ? "0" : String.valueOf(Math.round(100f * matched / asked));
        }
    }

    private static final Map<StandInServer, Profiles> PROFILES = new WeakHashMap<>();

    /** The profile data of one server, created on first use. */
    static Profiles profiles(StandInServer s) {
        synchronized (PROFILES) {
            return PROFILES.computeIfAbsent(s, k -> new Profiles());
        }
    }

    /**
     * An image record with the fields of the app's Images model. A locked photo (another member's,
     * not unlocked) carries only the blurred preview and no image_purchase_id; {@code purchaseId}
     * is null for a photo that is not bought.
     */
    static JsonObject imageJson(Image img, Member owner, boolean locked, String purchaseId) {
        JsonObject o = new JsonObject();
        String id = String.valueOf(img.id);
        o.addProperty("id", id);
        o.addProperty("image_id", id);
        o.addProperty("member_image_id", id);
        o.addProperty("member_id", String.valueOf(img.memberId));
        o.addProperty("status", "1");
        o.addProperty("delted", "0");
        o.addProperty("is_profile", img.org.equals(owner.profilePic) ? "1" : "0");
        if (purchaseId != null) {
            o.addProperty("image_purchase_id", purchaseId);
        }
        o.addProperty("path", locked ? img.preview : img.org);
        o.addProperty("small_path", locked ? img.preview : img.small);
        o.addProperty("org", locked ? img.preview : img.org);
        return o;
    }

    /** The four profile sections as the app's PersonModel.Information; unset ones are left out. */
    static JsonObject sectionsJson(Profiles p, Member m) {
        JsonObject o = new JsonObject();
        Map<String, JsonObject> sections = p.sections.getOrDefault(m.id, new HashMap<>());
        for (String type : new String[]{"1", "2", "3", "4"}) {
            JsonObject section = sections.get(type);
            if (section != null) {
                o.add("type_" + type, section.deepCopy());
            }
        }
        return o;
    }

    static void register(final StandInServer s) {
        final Store store = s.store;
        final Profiles profiles = profiles(s);
        final JsonArray questions = Store.data("questions.json").getAsJsonArray();

        s.on("member/getBasicInfo", r -> {
            Member m = r.member();
            JsonObject o = StandInServer.ok();
            o.add("detail", m.detail());
            return o;
        });

        s.on("member/updateBirthday", r -> {
            Member m = r.member();
            // The app sends "1990-1-5"; it is kept as yyyy-MM-dd, the form the app parses.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
            in.setLenient(false);
            Date date;
            try {
                date = in.parse(r.get("birthday", ""));
            } catch (ParseException e) {
                throw new ApiError("INVALID");
            }
            if (date.after(new Date())) {
                throw new ApiError("INVALID");
            }
            m.birthday = new SimpleDateFormat("yyyy-MM-dd").format(date);
            return StandInServer.ok();
        });

        s.on("member/updateSection", r -> {
            Member m = r.member();
            String type = r.get("type", "");
            if (!type.matches("[1-4]")) {
                throw new ApiError("INVALID");
            }
            JsonObject section = new JsonObject();
            section.addProperty("type", type);
            JsonArray chars = new JsonArray();
            if (type.equals("3")) {
                // The "good at" picks come as list[0], list[1], ...: positions in the app's list.
                for (int i = 0; r.get("list[" + i + "]") != null; i++) {
                    String pick = r.get("list[" + i + "]").trim();
                    if (!pick.matches("\\d+")) {
                        throw new ApiError("INVALID");
                    }
                    chars.add(pick);
                }
                section.addProperty("content", "");
            } else {
                section.addProperty("content", r.get("content", "").trim());
            }
            section.add("char_list", chars);
            synchronized (store) {
                Map<String, JsonObject> sections = profiles.sections.computeIfAbsent(m.id, k -> new HashMap<>());
                if (chars.size() == 0 && section.get("content").getAsString().isEmpty()) {
                    sections.remove(type);
                } else {
                    sections.put(type, section);
                }
            }
            JsonObject o = StandInServer.ok();
            o.addProperty("msg", "UPDATE_SUCCESS");
            return o;
        });

        s.on("member/insertImage", r -> {
            Member m = r.member();
            if (r.file == null || r.file.length == 0) {
                throw new ApiError("INVALID");
            }
            Image img = new Image();
            img.memberId = m.id;
            img.org = s.saveUpload(r.file, r.fileName);
            BufferedImage picture = null;
            try {
                picture = ImageIO.read(new ByteArrayInputStream(r.file));
            } catch (IOException e) {
                // Not a picture ImageIO can read: handled below.
            }
            if (picture != null) {
                img.small = s.saveUpload(jpeg(scale(picture, SMALL_SIZE)), "small.jpg");
                img.preview = s.saveUpload(jpeg(blur(picture)), "preview.jpg");
            } else {
                // Nothing to scale or blur: the small copy is the upload itself, and the locked
                // preview a plain grey square that shows nothing of it.
                img.small = img.org;
                BufferedImage grey = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = grey.createGraphics();
                g.setColor(Color.GRAY);
                g.fillRect(0, 0, 64, 64);
                g.dispose();
                img.preview = s.saveUpload(jpeg(grey), "preview.jpg");
            }
            synchronized (store) {
                img.id = profiles.nextImageId++;
                profiles.images.computeIfAbsent(m.id, k -> new ArrayList<>()).add(img);
            }
            JsonObject o = StandInServer.ok();
            o.add("image", imageJson(img, m, false, String.valueOf(img.id)));
            return o;
        });

        s.on("member/getImageList", r -> {
            Member m = r.member();
            int lastId = r.getInt("last_id", 0);
            JsonArray gallery = new JsonArray();
            synchronized (store) {
                // Newest first; a page continues with the photos older than last_id.
                List<Image> list = profiles.images.getOrDefault(m.id, new ArrayList<>());
                for (int i = list.size() - 1; i >= 0 && gallery.size() < IMAGE_PAGE_SIZE; i--) {
                    Image img = list.get(i);
                    if (lastId == 0 || img.id < lastId) {
                        gallery.add(imageJson(img, m, false, String.valueOf(img.id)));
                    }
                }
            }
            JsonObject o = StandInServer.ok();
            o.add("gallery", gallery);
            return o;
        });

        s.on("member/setProfile", r -> {
            Member m = r.member();
            synchronized (store) {
                Image img = profiles.image(r.getInt("image_id", 0));
                if (img == null || img.memberId != m.id) {
                    throw new ApiError("INVALID");
                }
                m.profilePic = img.org;
            }
            return StandInServer.ok();
        });

        s.on("member/deleteImage", r -> {
            Member m = r.member();
            synchronized (store) {
                Image img = profiles.image(r.getInt("image_id", 0));
                if (img == null || img.memberId != m.id) {
                    throw new ApiError("INVALID");
                }
                profiles.images.get(m.id).remove(img);
                if (img.org.equals(m.profilePic)) {
                    m.profilePic = "";
                }
            }
            return StandInServer.ok();
        });

        s.on("member/getQuestion", r -> {
            Member m = r.member();
            JsonObject ans = new JsonObject();
            synchronized (store) {
                ans.add("my", answersJson(profiles.myAnswers.get(m.id)));
                ans.add("target", answersJson(profiles.targetAnswers.get(m.id)));
            }
            JsonObject o = StandInServer.ok();
            o.add("ans", ans);
            return o;
        });

        s.on("member/updateQuestion", r -> {
            Member m = r.member();
            int question = r.getInt("question", -1);
            int answer = r.getInt("answer_id", -1);
            if (question < 0 || question >= questions.size() || answer < 0
                    || answer >= questions.get(question).getAsJsonObject().getAsJsonArray("answers").size()) {
                throw new ApiError("INVALID");
            }
            synchronized (store) {
                Map<Integer, Map<Integer, Integer>> answers =
                        "1".equals(r.get("is_target")) ? profiles.targetAnswers : profiles.myAnswers;
                answers.computeIfAbsent(m.id, k -> new HashMap<>()).put(question, answer);
            }
            return StandInServer.ok();
        });

        s.on("member/updateProfile", r -> {
            Member m = r.member();
            String username = r.get("username", "").trim();
            String gender = r.get("gender", "");
            String target = r.get("target", "");
            if (username.isEmpty()) {
                throw new ApiError("EMPTY_USERNAME");
            }
            if (!gender.matches("[12]")) {
                throw new ApiError("EMPTY_GENDER");
            }
            if (!target.matches("[123]")) {
                throw new ApiError("EMPTY_TARGET");
            }
            // A member without an email (signed up through Facebook or Weibo) sets one here with a
            // first password (isFirst "1"); otherwise a password changes only with the old one.
            boolean firstEmail = "1".equals(r.get("isFirst")) && (m.email == null || m.email.isEmpty());
            String email = r.get("email", "").trim();
            boolean newPassword = firstEmail || !r.get("oldPassword", "").isEmpty();
            synchronized (store) {
                if (firstEmail) {
                    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                        throw new ApiError("INVALID");
                    }
                    Member owner = store.memberByEmail(email);
                    if (owner != null && owner != m) {
                        throw new ApiError("EMAIL_EXIST");
                    }
                } else if (newPassword && !r.get("oldPassword").equals(m.password)) {
                    throw new ApiError("WRONG_PASSWORD");
                }
                String password = r.get("password", "");
                if (newPassword) {
                    if (password.isEmpty()) {
                        throw new ApiError("EMPTY_PASSWORD");
                    }
                    if (password.length() < 6) {
                        throw new ApiError("PASSWORD_LENGTH");
                    }
                    if (r.get("confirmPassword", "").isEmpty()) {
                        throw new ApiError("EMPTY_CONFIRM_PASSWORD");
                    }
                    if (!password.equals(r.get("confirmPassword"))) {
                        throw new ApiError("PASSWORD_NOT_MATCH");
                    }
                }
                m.username = username;
                m.gender = gender;
                m.target = target;
                if (firstEmail) {
                    m.email = email;
                }
                if (newPassword) {
                    m.password = password;
                }
            }
            return StandInServer.ok();
        });
    }

    /** {"question_N": answer} for each answered question, as FragmentQuestion reads them. */
    private static JsonObject answersJson(Map<Integer, Integer> answers) {
        JsonObject o = new JsonObject();
        if (answers != null) {
            for (Map.Entry<Integer, Integer> e : new LinkedHashMap<>(answers).entrySet()) {
                o.addProperty("question_" + e.getKey(), e.getValue());
            }
        }
        return o;
    }

    private static BufferedImage scale(BufferedImage src, int longest) {
        double f = Math.min(1.0, (double) longest / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * f));
        int h = Math.max(1, (int) Math.round(src.getHeight() * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** A blurred copy: shrunk to a few pixels, then smoothly enlarged again. */
    private static BufferedImage blur(BufferedImage src) {
        BufferedImage tiny = scale(src, Math.max(2, Math.max(src.getWidth(), src.getHeight()) / PREVIEW_SHRINK));
        double f = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * f));
        int h = Math.max(1, (int) Math.round(src.getHeight() * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(tiny, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
