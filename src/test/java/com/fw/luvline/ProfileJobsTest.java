package com.fw.luvline;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.fw.luvline.activity.GalleryActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.WebViewActivity;
import com.fw.luvline.fragments.FragmentNewSetting;
import com.fw.luvline.ui.StateImageButton;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Own profile and settings (issue 7): profile tabs, photos, questions, account form, language, web pages. */
public class ProfileJobsTest extends AppTestBase {

    /** Opens the side menu's row (0 profile, 9 setting) as this member. */
    private Store.Member open(Store.Member m, int row) {
        signIn(m);
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", row);
        return m;
    }

    /** Taps the edit button of the profile page's section row (0 birthday, 1 status, 2 about, 3 good at, 4 like). */
    private void editRow(int row) {
        ((ViewGroup) phone.view("detail_content_container")).getChildAt(row).findViewById(R.id.img_edit).performClick();
        phone.settle();
    }

    /** A small PNG picture, as the album or the camera holds, red on the left, blue on the right. */
    private static byte[] png() {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                img.setRGB(x, y, x < 30 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static File write(File f, byte[] data) {
        try {
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    /** Uploads a photo for the member as the app does (multipart member/insertImage); its id. */
    private String upload(Store.Member m) throws IOException {
        String token = server.store.issueTokens(m).get("token").getAsString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"temp.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png());
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return post("member/insertImage?access_token=" + token, body.toByteArray())
                .getAsJsonObject("image").get("member_image_id").getAsString();
    }

    private JsonObject post(String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static String shownUrl(View networkImage) {
        return ReflectionHelpers.getField(networkImage, "mUrl");
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) phone.view("fragment_gallery_gridview");
    }

    // ------------------------------------------------------------------------------- jobs

    @Test
    public void seeMyProfileWithItsTabs() {
        Store.Member ann = member("ann");
        ann.birthday = "1990-03-05";
        ann.point = 12;
        ann.like = 3;
        signIn(ann);
        phone.launch();
        phone.menu("home");
        // the member info is fetched first when the phone has none
        AppConfig.sSelfMemberDetail = null;
        phone.tap("list_slidermenu", 0);
        String texts = phone.texts();
        for (String shown : new String[]{"About me", "Questions", "Photos", "ann", "12", "3", "Birthday",
                "3/5 days , " + ann.detail().get("age").getAsString(), "Status", "Good at", "I like", "Religion"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown + "\n"));
        }
    }

    @Test
    public void editATextSectionAndGoodAt() {
        open(member("ann"), 0);
        editRow(2);
        phone.type("inputbox", "I like hiking");
        phone.menu("action_save");
        editRow(3);
        phone.tap("select_good_at_listview", 1);
        phone.tap("select_good_at_listview", 4);
        phone.menu("action_save");
        String texts = phone.texts();
        assertTrue(texts, texts.contains("I like hiking\n") && texts.contains("Singing\n") && texts.contains("Photography\n"));
        assertFalse(texts, texts.contains("Cooking\n"));
    }

    @Test
    public void editMyBirthday() {
        Store.Member ann = open(member("ann"), 0);
        editRow(0);
        DatePickerDialog picker = (DatePickerDialog) phone.dialog();
        picker.updateDate(1991, 6, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals("1991-07-20", ann.birthday);
        assertTrue(phone.texts().contains("7/20 days , " + ann.detail().get("age").getAsString() + "\n"));
    }

    @Test
    public void addProfilePhotoFromAlbum() throws IOException {
        Store.Member ann = open(member("ann"), 0);
        File pic = write(new File(phone.app().getFilesDir(), "album/pic.png"), png());
        phone.answer(Intent.ACTION_PICK, started -> new Intent().setData(Uri.fromFile(pic)));
        phone.tap("profilePic_edit");
        phone.choose(1);
        assertTrue(phone.current() instanceof HomeActivity);
        assertFalse(ann.profilePic.isEmpty());
        assertEquals(ann.profilePic, shownUrl(phone.view("profilePic")));
        // served back: the middle square of the picture (red left, blue right), cropped to 1180 px
        BufferedImage served = ImageIO.read(new URL(ann.profilePic));
        assertEquals(1180, served.getWidth());
        assertEquals(1180, served.getHeight());
        assertTrue(new Color(served.getRGB(200, 590)).getRed() > 200);
        assertTrue(new Color(served.getRGB(980, 590)).getBlue() > 200);
    }

    @Test
    public void addPhotoWithCameraShowsInMyPhotos() throws IOException {
        Store.Member ann = open(member("ann"), 0);
        phone.answer(MediaStore.ACTION_IMAGE_CAPTURE, started -> {
            write(new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png());
            return new Intent();
        });
        phone.tap("tabs", 2);
        phone.tap("action_addnewphoto_gallery");
        phone.choose(0);
        assertEquals(1, grid().getCount());
        String url = shownUrl(((ViewGroup) grid()).getChildAt(0).findViewById(R.id.view_gallery_item_img));
        assertEquals(1180, ImageIO.read(new URL(url)).getWidth());
        assertTrue(ann.profilePic.isEmpty());
    }

    @Test
    public void myPhotosPageOpenSaveDeleteAndSetAsProfile() throws IOException {
        Store.Member ann = member("ann");
        for (int i = 0; i < 22; i++) {
            upload(ann);
        }
        open(ann, 0);
        phone.tap("tabs", 2);
        assertEquals(20, grid().getCount());
        ((AbsListView) grid()).setSelection(grid().getCount() - 1);
        phone.settle();
        assertEquals(22, grid().getCount());

        // open the second, save it to the Download folder
        String second = ((com.fw.luvline.model.Images) grid().getItemAtPosition(1)).path;
        phone.tap("fragment_gallery_gridview", 1);
        assertTrue(phone.current() instanceof GalleryActivity);
        phone.tap("btnSave");
        ((android.app.AlertDialog) phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(phone.texts().contains("The image was saved to your album.\n"));
        String[] saved = new File(Environment.getExternalStorageDirectory(), "Download").list();
        assertEquals(1, saved.length);
        assertEquals(second.substring(second.indexOf("p=") + 2) + ".jpg", saved[0]);
        phone.back();
        phone.back();

        // delete the newest
        AdapterView<?> g = grid();
        g.getOnItemLongClickListener().onItemLongClick(g, ((ViewGroup) g).getChildAt(0), 0, 0);
        phone.settle();
        phone.choose(0);
        ((android.app.AlertDialog) phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals(21, grid().getCount());

        // make the next one my profile picture
        String next = ((com.fw.luvline.model.Images) grid().getItemAtPosition(0)).path;
        g.getOnItemLongClickListener().onItemLongClick(g, ((ViewGroup) g).getChildAt(0), 0, 0);
        phone.settle();
        phone.choose(1);
        assertEquals(next, ann.profilePic);
        assertEquals("Profile picture updated.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerQuestionsAboutMeAndMyPartner() {
        Store.Member ann = open(member("ann"), 0);
        phone.tap("tabs", 1);
        ann.point = 7;
        ViewGroup religion = (ViewGroup) phone.view("fragment_question_container");
        religion.getChildAt(2 * 2).findViewById(R.id.question_item_btn_me).performClick();
        religion.getChildAt(2 * 3).findViewById(R.id.question_item_btn_partner).performClick();
        phone.settle();
        assertTrue(phone.texts(), phone.texts().contains("7 points\n"));
        // opened again, the answers come back from the server
        phone.menu("home");
        phone.tap("list_slidermenu", 9);
        phone.menu("home");
        phone.tap("list_slidermenu", 0);
        phone.tap("tabs", 1);
        religion = (ViewGroup) phone.view("fragment_question_container");
        assertTrue(((StateImageButton) religion.getChildAt(2 * 2).findViewById(R.id.question_item_btn_me)).getStatus());
        assertFalse(((StateImageButton) religion.getChildAt(2 * 2).findViewById(R.id.question_item_btn_partner)).getStatus());
        assertTrue(((StateImageButton) religion.getChildAt(2 * 3).findViewById(R.id.question_item_btn_partner)).getStatus());
    }

    @Test
    public void editMyAccount() {
        Store.Member ann = open(member("ann"), 9);
        phone.tap("newsetting_listview", 0);
        phone.type("signup_name", "annie");
        phone.type("signup_oldpwd", "secret1");
        phone.type("signup_pwd", "secret2");
        phone.type("signup_rpwd", "secret2");
        phone.tap("signup_selffemale");
        phone.tap("signup_target_male");
        phone.tap("setting_confirm");
        assertTrue(phone.texts(), phone.texts().contains("Your profile has been updated.\n"));
        assertEquals("annie", ann.username);
        assertEquals("secret2", ann.password);
        assertEquals("2", ann.gender);
        assertEquals("3", ann.target);
        phone.back();
        // the form shows what was saved: both target genders
        assertTrue(((StateImageButton) phone.view("signup_target_male")).getStatus());
        assertTrue(((StateImageButton) phone.view("signup_target_female")).getStatus());
    }

    @Test
    public void changeTheAppLanguage() {
        open(member("ann"), 9);
        String[] editProfile = {"編輯個人資料", "编辑个人资料", "Edit profile"};
        for (int lang = 0; lang < 3; lang++) {
            phone.tap("newsetting_listview", 2);
            phone.choose(lang);
            HomeActivity home = (HomeActivity) phone.current();
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentNewSetting);
            assertTrue(phone.texts(), phone.texts().contains(editProfile[lang] + "\n"));
        }
    }

    @Test
    public void openTermsPrivacyAndLibraryPages() {
        open(member("ann"), 9);
        assertTrue(phone.texts().contains("Version: 1.0\n"));
        int[] urls = {R.string.license, R.string.privacy_and_condition, R.string.library_used};
        String[] titles = {"Terms and conditions", "Privacy policy", "Libraries used"};
        for (int i = 0; i < 3; i++) {
            phone.tap("newsetting_listview", 3 + i);
            assertTrue(phone.current() instanceof WebViewActivity);
            assertTrue(phone.texts().contains(titles[i] + "\n"));
            assertEquals(phone.app().getString(urls[i]),
                    org.robolectric.Shadows.shadowOf((android.webkit.WebView) phone.view("webView")).getLastLoadedUrl());
            phone.back();
            assertTrue(phone.current() instanceof HomeActivity);
        }
    }
}
