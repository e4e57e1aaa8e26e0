/*
 * Drives the app under Robolectric as a signed-in member through the jobs on their own profile and
 * settings pages, then checks both the screen and the test server's member record. Helpers sign in
 * and open a side-menu row, tap a profile section's edit button, build a two-colour PNG, upload it
 * through the server's multipart endpoint and count the server's photos. Tests combine these with
 * taps, typing and dialog presses. Each step that starts work is followed by a settle, so queued
 * UI work and server replies finish before anything is asserted.
 */
package com.fw.luvline;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fw.luvline.activity.BaseActionBarActivity;
import com.fw.luvline.activity.GalleryActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.WebViewActivity;
import com.fw.luvline.fragments.FragmentNewSetting;
import com.fw.luvline.model.Images;
import com.fw.luvline.ui.StateImageButton;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own profile and settings: profile tabs, photos, questions, account form, language, web pages. */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Runs after every test, so that a language test cannot leave the app in Chinese for later
     * tests, which look for English texts.
     */
    @After
    public void backToEnglish() {
        // the app keeps these in static fields, which outlive a test
        BaseActionBarActivity.isChangingLanguage = false;
        // US English is what the other tests' expected texts, such as "Edit profile", are written
        // in.
        Locale.setDefault(Locale.US);
    }

    /** Opens the side menu's row (0 profile, 9 setting) as this member. */
    private Store.Member open(Store.Member m, int row) {
        // Signing in must come before launch so that the app starts already signed in. The home
        // action is then pressed before a row of the slider list can be tapped.
        signIn(m);
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", row);
        // Returning the member lets callers write open(member("ann"), 0) and still keep the record
        // to check later.
        return m;
    }

    /** Taps the edit button of the profile page's section row (0 birthday, 1 status, 2 about, 3 good at, 4 like). */
    private void editRow(int row) {
        ((ViewGroup) phone.view("detail_content_container")).getChildAt(row).findViewById(R.id.img_edit).performClick();
        // Settling lets the edit screen or dialog appear before the caller types into it or reads
        // phone.dialog().
        phone.settle();
    }

    /** A small PNG picture, as the album or the camera holds, red on the left, blue on the right. */
    private static byte[] png() {
        // The image is 60 by 40 pixels. Columns 0 to 29 are red and 30 to 59 are blue, so a
        // centred square crop (x 10 to 49) keeps red on its left half and blue on its right.
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                img.setRGB(x, y, x < 30 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The IOException is wrapped in an unchecked exception, so png() can be called inside
            // expressions and answer lambdas that declare no checked exceptions.
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static File write(File f, byte[] data) {
        try {
            // Parent folders such as album/ are created first, because Files.write does not create
            // missing directories.
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The file is returned so that a call can build, fill and pass it on in one expression.
        return f;
    }

    /** Uploads a photo for the member as the app does (multipart member/insertImage); its id. */
    private String upload(Store.Member m) throws IOException {
        // The token comes straight from the store rather than from the phone, so photos can be
        // uploaded before the app is even launched.
        String token = server.store.issueTokens(m).get("token").getAsString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // This is a hand-built multipart body with boundary "b" and a single part named "image".
        // The CRLF line breaks are required by the multipart format.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"temp.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png());
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // The boundary in the Content-Type must match the "--b" markers in the body. The new
        // photo's id is read from the reply's image object.
        return post("member/insertImage?access_token=" + token, "multipart/form-data; boundary=b", body.toByteArray())
                .getAsJsonObject("image").get("member_image_id").getAsString();
    }

    private static String shownUrl(View networkImage) {
        // Reads the network image view's private mUrl field through reflection, to get the URL it
        // was last given so it can be compared with the server's URLs.
        return ReflectionHelpers.getField(networkImage, "mUrl");
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) phone.view("fragment_gallery_gridview");
    }

    /** Presses a button (OK, Cancel) of the shown two-button dialog. */
    private void press(int button) {
        ((AlertDialog) phone.dialog()).getButton(button).performClick();
        phone.settle();
    }

    private void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-presses row N of my photo grid. */
    private void longPress(int row) {
        AdapterView<?> g = grid();
        // Calls the grid's long-click listener directly instead of simulating a gesture. The same
        // row value is passed as the child view's index, the position and the id.
        g.getOnItemLongClickListener().onItemLongClick(g, ((ViewGroup) g).getChildAt(row), row, row);
        // Settling lets the options chooser that the long press opens appear.
        phone.settle();
    }

    /** The member's photos as the server lists them (member/getImageList, first page). */
    private int photos(Store.Member m) throws IOException {
        // Asks the server itself with a freshly issued token, so the count does not depend on what
        // the phone has cached. Only the first page is read.
        URL url = new URL(server.baseUrl() + "member/getImageList?access_token=" + server.store.issueTokens(m).get("token").getAsString());
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            // The count is the size of the "gallery" array. try-with-resources closes the HTTP
            // stream even when parsing fails.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("gallery").size();
        }
    }

    // ------------------------------------------------------------------------------- jobs

    @Test
    public void seeMyProfileWithItsTabs() {
        // Known birthday, points and likes are set on the server record before sign-in, so the
        // profile page has fixed values to show.
        Store.Member ann = member("ann");
        ann.birthday = "1990-03-05";
        ann.point = 12;
        ann.like = 3;
        signIn(ann);
        phone.launch();
        phone.menu("home");
        // the member info is fetched first when the phone has none
        AppConfig.sSelfMemberDetail = null;
        // Row 0 of the slider menu is the profile page.
        phone.tap("list_slidermenu", 0);
        String texts = phone.texts();
        // The birthday 1990-03-05 is shown as "3/5". The age is taken from the server's own
        // detail, so the test does not depend on today's date.
        for (String shown : new String[]{"About me", "Questions", "Photos", "ann", "12", "3", "Birthday",
                "3/5 days , " + ann.detail().get("age").getAsString(), "Status\nEdit", "Good at", "I like"}) {
            // The trailing newline means each expected text must end a shown text, not sit
            // somewhere inside a longer one.
            assertTrue(shown + " in " + texts, texts.contains(shown + "\n"));
        }
        // Tab 1 holds the questions, which begin with the Religion section.
        phone.tap("tabs", 1);
        assertTrue(phone.texts().contains("Religion\n"));
    }

    @Test
    public void editATextSectionAndGoodAt() {
        open(member("ann"), 0);
        // Row 2 is the About section, a free-text box. It is saved through the action bar.
        editRow(2);
        phone.type("inputbox", "I like hiking");
        phone.menu("action_save");
        editRow(3);
        // Good-at rows 1 and 4 are picked, and the assertions below expect Singing and Photography
        // to show and Cooking not to.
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
        // DatePicker months are zero-based: month 6 is July, so the server stores "1991-07-20" and
        // the page shows "7/20".
        picker.updateDate(1991, 6, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals("1991-07-20", ann.birthday);
        assertTrue(phone.texts().contains("7/20 days , " + ann.detail().get("age").getAsString() + "\n"));
    }

    @Test
    public void addProfilePhotoFromAlbum() throws IOException {
        Store.Member ann = open(member("ann"), 0);
        // The picture lives in the app's files folder, and the pick is answered with its file Uri.
        // The answer must be registered before the tap that starts the pick.
        File pic = write(new File(phone.app().getFilesDir(), "album/pic.png"), png());
        phone.answer(Intent.ACTION_PICK, started -> new Intent().setData(Uri.fromFile(pic)));
        phone.tap("profilePic_edit");
        // Chooser option 1 is the album pick (option 0 starts the camera in the test below).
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
            // Like a real camera, the answer writes the picture to the EXTRA_OUTPUT file the app
            // passed in, then returns an empty result.
            write(new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png());
            return new Intent();
        });
        // Tab 2 is the member's photo grid.
        phone.tap("tabs", 2);
        phone.tap("action_addnewphoto_gallery");
        phone.choose(0);
        assertEquals(1, grid().getCount());
        assertFalse(phone.texts().contains("No photos yet"));
        String url = shownUrl(((ViewGroup) grid()).getChildAt(0).findViewById(R.id.view_gallery_item_img));
        assertEquals(1180, ImageIO.read(new URL(url)).getWidth());
        // A camera photo goes only into the gallery; the profile picture stays empty.
        assertTrue(ann.profilePic.isEmpty());
    }

    @Test
    public void myPhotosPageOpenSaveDeleteAndSetAsProfile() throws IOException {
        Store.Member ann = member("ann");
        // 22 photos are two pages. The grid first shows 20, and scrolling to its last item makes
        // it load the remaining 2.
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
        String second = ((Images) grid().getItemAtPosition(1)).path;
        phone.tap("fragment_gallery_gridview", 1);
        assertTrue(phone.current() instanceof GalleryActivity);
        // The pager opens at the tapped photo's position, 1.
        assertEquals(1, ((ViewPager) phone.view("view_pager")).getCurrentItem());
        phone.tap("btnSave");
        ok();
        assertTrue(phone.texts().contains("The image was saved to your album.\n"));
        String[] saved = new File(Environment.getExternalStorageDirectory(), "Download").list();
        assertEquals(1, saved.length);
        // The saved file is named after the path's text following "p=", plus ".jpg". For example,
        // a path ending "?p=abc" gives "abc.jpg".
        assertEquals(second.substring(second.indexOf("p=") + 2) + ".jpg", saved[0]);
        phone.back();
        // Two back presses return to the home screen's photo grid.
        phone.back();

        // delete the newest
        longPress(0);
        // Option 0 of the long-press chooser is delete. The confirming OK then removes the newest
        // photo, so 22 becomes 21.
        phone.choose(0);
        ok();
        assertEquals(21, grid().getCount());

        // make the next one my profile picture
        String next = ((Images) grid().getItemAtPosition(0)).path;
        longPress(0);
        phone.choose(1);
        assertEquals(next, ann.profilePic);
        assertEquals("Profile picture updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerQuestionsAboutMeAndMyPartner() {
        Store.Member ann = open(member("ann"), 0);
        phone.tap("tabs", 1);
        // The points are changed on the server only after the page has loaded, so the "7 points"
        // shown after answering must have come from the server's reply.
        ann.point = 7;
        ViewGroup religion = (ViewGroup) phone.view("fragment_question_container");
        // Question rows sit at even child indexes, so question n is child 2n. "Me" is answered on
        // question 2 and "partner" on question 3.
        religion.getChildAt(2 * 2).findViewById(R.id.question_item_btn_me).performClick();
        religion.getChildAt(2 * 3).findViewById(R.id.question_item_btn_partner).performClick();
        phone.settle();
        assertTrue(phone.texts(), phone.texts().contains("7 points\n"));
        // opened again, the answers come back from the server
        phone.menu("home");
        // Going to settings (row 9) and back to the profile (row 0) rebuilds the page, so the
        // button states below are reloaded from the server.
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
        // Row 9 of the slider menu is settings. Its list row 0 opens the account form.
        Store.Member ann = open(member("ann"), 9);
        // another member's name may be mine too
        member("annie");
        phone.tap("newsetting_listview", 0);
        phone.type("signup_name", "annie");
        phone.type("signup_oldpwd", "secret1");
        phone.type("signup_pwd", "secret2");
        phone.type("signup_rpwd", "secret2");
        // Choosing female for self and turning on the male target leaves both target buttons on,
        // which the server stores as target "3".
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
        // Each pass picks settings row 2 (language) and option lang, in the same order as the
        // editProfile texts. The last pass switches back to English.
        open(member("ann"), 9);
        String[] editProfile = {"編輯個人資料", "编辑个人资料", "Edit profile"};
        for (int lang = 0; lang < 3; lang++) {
            HomeActivity before = (HomeActivity) phone.current();
            phone.tap("newsetting_listview", 2);
            phone.choose(lang);
            HomeActivity home = (HomeActivity) phone.current();
            // A language change recreates HomeActivity, yet settings stays the shown fragment.
            assertNotSame(before, home);
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentNewSetting);
            assertTrue(phone.texts(), phone.texts().contains(editProfile[lang] + "\n"));
        }
    }

    @Test
    public void openTermsPrivacyAndLibraryPages() {
        open(member("ann"), 9);
        assertTrue(phone.texts().contains("Version: 1.0\n"));
        // List rows 3, 4 and 5 each open a WebViewActivity with its title and load the URL held in
        // the matching string resource.
        int[] urls = {R.string.license, R.string.privacy_and_condition, R.string.library_used};
        String[] titles = {"Terms and conditions", "Privacy policy", "Libraries used"};
        for (int i = 0; i < 3; i++) {
            phone.tap("newsetting_listview", 3 + i);
            assertTrue(phone.current() instanceof WebViewActivity);
            assertTrue(phone.texts().contains(titles[i] + "\n"));
            assertEquals(phone.app().getString(urls[i]),
                    shadowOf((WebView) phone.view("webView")).getLastLoadedUrl());
            // Going back must return to HomeActivity before the next row is tapped.
            phone.back();
            assertTrue(phone.current() instanceof HomeActivity);
        }
    }

    // ------------------------------------------------------------------------------- rules

    /** Fills the account form and saves it; the message then shown. */
    private String saveAccount(String name, String oldPassword, String password, String repeat) {
        phone.type("signup_name", name);
        phone.type("signup_oldpwd", oldPassword);
        phone.type("signup_pwd", password);
        phone.type("signup_rpwd", repeat);
        phone.tap("setting_confirm");
        // The message is read before dismissing. Tapping the dialog's positive button closes it,
        // so the next call starts from the form again.
        String shown = ((TextView) phone.view("dialog_sub_title")).getText().toString();
        phone.tap("dialog_p_btn");
        return shown;
    }

    @Test
    public void accountFormChecksAndServerRefusals() {
        Store.Member ann = open(member("ann"), 9);
        phone.tap("newsetting_listview", 0);
        // ann already has an email, so the field is locked. Compare the test below, where an empty
        // email leaves it open.
        assertFalse(phone.view("signup_email").isEnabled());
        // Client checks in order: any empty field, a password under 6 characters ("short" has 5),
        // then a repeat that does not match.
        assertEquals("Please fill in every field.", saveAccount("", "", "", ""));
        assertEquals("Please fill in every field.", saveAccount("ann", "secret1", "secret2", ""));
        assertEquals("The password must have at least 6 characters.", saveAccount("ann", "secret1", "short", "short"));
        assertEquals("The two passwords do not match.", saveAccount("ann", "secret1", "secret2", "secret3"));
        // the server's answer
        assertEquals("The current password is wrong.", saveAccount("ann", "wrong1", "secret2", "secret2"));
        // no target gender left
        phone.tap("signup_target_female");
        // With no target gender left, that message comes first even though every text field is
        // empty. The gender check therefore runs before the empty-field check.
        assertEquals("Please choose the gender you are looking for.", saveAccount("ann", "", "", ""));
        // Every refusal leaves the server record as it was.
        assertEquals("ann", ann.username);
        assertEquals("secret1", ann.password);
        assertEquals("2", ann.target);
    }

    @Test
    public void aFirstEmailIsCheckedConfirmedAndThenLocked() {
        Store.Member ann = member("ann");
        // An empty email on the server leaves the form's email field open for a first entry.
        ann.email = "";
        open(ann, 9);
        member("bea");
        phone.tap("newsetting_listview", 0);
        assertTrue(phone.view("signup_email").isEnabled());
        // An email is required even when the current-password field is empty.
        assertEquals("Please enter your email.", saveAccount("ann", "", "secret2", "secret2"));
        phone.type("signup_email", "ann.example.com");
        assertEquals("Please enter a valid email address.", saveAccount("ann", "", "secret2", "secret2"));
        phone.type("signup_email", "ann@example.com");
        // With a valid email, an empty new password while the repeat is filled still counts as an
        // unfilled field.
        assertEquals("Please fill in every field.", saveAccount("ann", "", "", "secret2"));
        // taken by another member: the server refuses after the confirmation
        phone.type("signup_email", "bea@example.com");
        // The earlier call typed an empty password, so it is typed again. The repeat still holds
        // "secret2".
        phone.type("signup_pwd", "secret2");
        phone.tap("setting_confirm");
        assertTrue(phone.texts().contains("An email cannot be changed once it is saved. Save this email?\n"));
        // A new email first asks for confirmation, because it cannot be changed afterwards. OK
        // sends it, and the server then refuses an email another member already has.
        ok();
        assertTrue(phone.texts().contains("This email or account is already in use.\n"));
        phone.tap("dialog_p_btn");
        phone.type("signup_email", "ann@example.com");
        phone.tap("setting_confirm");
        ok();
        assertTrue(phone.texts().contains("Your profile has been updated.\n"));
        phone.tap("dialog_p_btn");
        assertEquals("ann@example.com", ann.email);
        assertEquals("secret2", ann.password);
        // Once saved, the email field is locked.
        assertFalse(phone.view("signup_email").isEnabled());
    }

    @Test
    public void aCancelledOrUnreadablePickUploadsNothing() throws IOException {
        Store.Member ann = open(member("ann"), 0);
        phone.tap("tabs", 2);
        assertTrue(phone.texts().contains("No photos yet. Tap + to add one.\n"));
        // Answering with null is a cancelled pick: nothing is uploaded and no error is expected.
        phone.answer(Intent.ACTION_PICK, started -> null);
        phone.tap("action_addnewphoto_gallery");
        phone.choose(1);
        // as on a phone, a file that is not a picture decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAPicture = write(new File(phone.app().getFilesDir(), "album/notes.txt"), "not a picture".getBytes(StandardCharsets.UTF_8));
        phone.answer(Intent.ACTION_PICK, started -> new Intent().setData(Uri.fromFile(notAPicture)));
        phone.tap("action_addnewphoto_gallery");
        phone.choose(1);
        assertTrue(phone.current() instanceof HomeActivity);
        // Both the server's list and the grid stay empty after the two attempts.
        assertEquals(0, photos(ann));
        assertEquals(0, grid().getCount());
    }

    @Test
    public void deletingAPhotoAsksFirst() throws IOException {
        Store.Member ann = member("ann");
        upload(ann);
        open(ann, 0);
        phone.tap("tabs", 2);
        longPress(0);
        phone.choose(0);
        assertTrue(phone.texts().contains("Delete this photo?\n"));
        // Cancelling the confirmation keeps the photo both on the server and in the grid.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, grid().getCount());
        assertEquals(1, photos(ann));
    }

    @Test
    public void aBirthdayInTheFutureIsRefused() {
        Store.Member ann = member("ann");
        ann.birthday = "1990-03-05";
        open(ann, 0);
        editRow(0);
        DatePickerDialog picker = (DatePickerDialog) phone.dialog();
        // January 1 of next year lies in the future whatever day the test runs.
        picker.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals("1990-03-05", ann.birthday);
        assertTrue(phone.texts().contains("3/5 days , " + ann.detail().get("age").getAsString() + "\n"));
    }

    @Test
    public void editsTheServerCannotTakeSaySo() {
        open(member("ann"), 0);
        // The server is stopped after the profile has loaded, so only the saves fail.
        server.stop(); // the phone is offline
        editRow(2);
        phone.type("inputbox", "I like hiking");
        phone.menu("action_save");
        assertTrue(phone.texts().contains("Network error. Please try again."));
        // The error dialog has to be dismissed before the next edit button can be tapped.
        phone.tap("dialog_p_btn");
        editRow(0);
        DatePickerDialog picker = (DatePickerDialog) phone.dialog();
        picker.updateDate(1991, 6, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(phone.texts().contains("Network error. Please try again."));
    }

    @Test
    public void aQuestionHasOneAnswerPerColumn() {
        open(member("ann"), 0);
        phone.tap("tabs", 1);
        ViewGroup religion = (ViewGroup) phone.view("fragment_question_container");
        // "Me" on question 1, then "partner" on question 1, then "me" on question 4. The second
        // "me" clears the first, while the partner answer stays.
        religion.getChildAt(2 * 1).findViewById(R.id.question_item_btn_me).performClick();
        religion.getChildAt(2 * 1).findViewById(R.id.question_item_btn_partner).performClick();
        religion.getChildAt(2 * 4).findViewById(R.id.question_item_btn_me).performClick();
        phone.settle();
        for (int row = 0; row < 7; row++) {
            // Across the 7 questions of the section, only question 4 keeps "me" and only question
            // 1 keeps "partner": each column holds one answer.
            assertEquals(row == 4, ((StateImageButton) religion.getChildAt(2 * row).findViewById(R.id.question_item_btn_me)).getStatus());
            assertEquals(row == 1, ((StateImageButton) religion.getChildAt(2 * row).findViewById(R.id.question_item_btn_partner)).getStatus());
        }
    }
}
