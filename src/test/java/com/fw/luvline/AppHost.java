package com.fw.luvline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

/**
 * The README's start command (bin/start): starts the stand-in server on a free port of
 * 127.0.0.1, opens the app's launcher under Robolectric and reads steps, one a line, from the
 * file named by -Dsteps or from standard input: tap ID, tap ID N, type ID TEXT, menu ID, back,
 * pull ID, swipe ID, ime ID (the keyboard's action key), choose N (row N of the shown dialog's
 * list), pick FILE (the album, camera and file chooser give this file next), drag ID ID (a
 * finger from one view onto another), text TEXT (taps the shown text, such as a tab's title),
 * link TEXT (taps the link on the web view's page), wait, show, redirect URL (the web page shown
 * goes on to URL, as Facebook's login page does once the user signs in), tap ID N CHILD_ID (the
 * view CHILD_ID inside row N of a list, or inside child N of a layout), hold ID [N] (a long press
 * on the view, or on row N of the list), top ID (scrolls the list back to its top), date
 * YYYY-MM-DD (sets the shown date picker and presses OK), location LAT LNG [PLACE] (a fix from the
 * phone's location service; its geocoder names PLACE there), push KEY=VALUE ... (the push service
 * brings a message to the devices the server knows), home (the home key), notification ID (taps
 * that notification in the status bar, which show lists). Not a test: run through JUnitCore by
 * bin/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = AppDriver.PlaceGeocoder.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.out.println("stand-in server: " + server.baseUrl());
        AppDriver phone = new AppDriver(server);
        phone.launch();
        String file = System.getProperty("steps", "");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                file.isEmpty() ? System.in : new FileInputStream(file), StandardCharsets.UTF_8));
        int shots = 0;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.split(" ", 3);
            try {
                switch (w[0]) {
                    case "tap":
                        if (w.length > 2 && w[2].contains(" ")) {
                            tapIn(phone, w[1], Integer.parseInt(w[2].split(" ")[0]), w[2].split(" ")[1]);
                        } else if (w.length > 2) {
                            phone.tap(w[1], Integer.parseInt(w[2]));
                        } else {
                            phone.tap(w[1]);
                        }
                        break;
                    case "hold":
                        if (w.length > 2) {
                            phone.longTap(w[1], Integer.parseInt(w[2]));
                        } else {
                            phone.view(w[1]).performLongClick();
                            phone.settle();
                        }
                        break;
                    case "top":
                        phone.scroll(w[1], 0);
                        break;
                    case "home":
                        phone.home();
                        break;
                    case "notification":
                        phone.tapNotification(Integer.parseInt(w[1]));
                        break;
                    case "date":
                        java.time.LocalDate d = java.time.LocalDate.parse(w[1]);
                        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) phone.dialog();
                        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
                        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                        phone.settle();
                        break;
                    case "location":
                        String[] at = line.split(" ", 4);
                        if (at.length > 3) {
                            AppDriver.PlaceGeocoder.place(Double.parseDouble(at[1]), Double.parseDouble(at[2]), at[3]);
                        }
                        phone.location(Double.parseDouble(at[1]), Double.parseDouble(at[2]));
                        break;
                    case "push":
                        push(phone, line.substring(5));
                        break;
                    case "choose":
                        phone.choose(Integer.parseInt(w[1]));
                        break;
                    case "drag":
                        phone.drag(w[1], w[2]);
                        break;
                    case "text":
                        phone.tapText(line.substring(5));
                        break;
                    case "link":
                        phone.tapLink(line.substring(5));
                        break;
                    case "type":
                        phone.type(w[1], w.length > 2 ? w[2] : "");
                        break;
                    case "menu":
                        phone.menu(w[1]);
                        break;
                    case "pull":
                        phone.pull(w[1]);
                        break;
                    case "scroll":
                        phone.scrollToEnd(w[1]);
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "swipe":
                        phone.swipe(w[1]);
                        break;
                    case "ime":
                        phone.imeAction(w[1]);
                        break;
                    case "redirect":
                        phone.redirect(w[1]);
                        break;
                    case "pick":
                        pick(phone, new java.io.File(line.substring(5).trim()));
                        break;
                    case "wait":
                        phone.settle();
                        break;
                    case "show":
                        Activity a = phone.current();
                        System.out.println("screen: " + (a == null ? "(none)" : a.getClass().getName()));
                        for (android.service.notification.StatusBarNotification n : ((android.app.NotificationManager)
                                phone.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                            System.out.println("notification " + n.getId() + ": "
                                    + n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                        }
                        if (a != null) {
                            System.out.print(phone.texts());
                            String png = "target/screen-" + (++shots) + ".png";
                            save(a.getWindow().getDecorView(), png);
                            System.out.println("picture: " + png);
                        }
                        break;
                    default:
                        System.out.println("unknown step: " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("step failed: " + e);
            }
        }
        server.stop();
    }

    /** Taps the view with id child inside row N of the list (or child N of the layout) with id idName. */
    private static void tapIn(AppDriver phone, String idName, int row, String child) {
        android.view.ViewGroup g = (android.view.ViewGroup) phone.view(idName);
        if (g instanceof android.widget.AdapterView) {
            phone.scroll(idName, row);
            row -= ((android.widget.AdapterView<?>) g).getFirstVisiblePosition();
        }
        g.getChildAt(row).findViewById(phone.id(child)).performClick();
        phone.settle();
    }

    /**
     * The push service brings a message (KEY=VALUE pairs, a value may hold spaces) that the server
     * sends to the devices registered with it, as GCM delivers it to this phone.
     */
    private static void push(AppDriver phone, String pairs) {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        for (String pair : pairs.trim().split(" (?=\\w+=)")) {
            data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        for (String device : new java.util.ArrayList<>(phone.server.store.devices.keySet())) {
            System.out.println("push to " + device + ": "
                    + com.google.android.gms.gcm.GoogleCloudMessaging.deliver(phone.app(), device, data));
        }
        phone.settle();
    }

    /** The phone's album and camera give this picture file at their next pick. */
    private static void pick(AppDriver phone, final java.io.File picture) {
        phone.answer(android.content.Intent.ACTION_PICK,
                started -> new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        phone.answer(android.content.Intent.ACTION_GET_CONTENT,
                started -> new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        phone.answer(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started -> {
            android.net.Uri out = started.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            try {
                java.nio.file.Files.copy(picture.toPath(), new java.io.File(out.getPath()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                return null;
            }
            return new android.content.Intent();
        });
    }

    private static void save(View root, String path) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
