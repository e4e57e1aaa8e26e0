/*
 * A parameterized test that inflates every layout file found in src/main/res/layout, one test case
 * per file, inside a FragmentActivity host. Each file name is turned into its R.layout field
 * through reflection. The test passes when inflation returns a view without throwing.
 */
package com.fw.luvline;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * Build check: every layout of the app's screens and list rows inflates with the app's theme
 * (in a plain application: inflating needs none of FWApp's set-up).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreensTest {

    /** A screen host with the app's theme that takes the emoji panel's callbacks, as ChatActivity does. */
    public static class Host extends FragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
            EmojiconsFragment.OnEmojiconBackspaceClickedListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate so that inflated views can resolve the
            // app's theme attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        /**
         * Left empty: the host only needs to implement the emoji listener interfaces, not react to
         * them.
         */
        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
        }

        @Override
        public void onEmojiconBackspaceClicked(android.view.View v) {
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> layouts() {
        List<Object[]> names = new ArrayList<>();
        // The path is relative to the working directory, which must be the module folder for the
        // list to be found.
        for (String f : new File("src/main/res/layout").list()) {
            // Stripping ".xml" leaves the name of the matching R.layout field, for example
            // main.xml becomes main.
            names.add(new Object[]{f.replace(".xml", "")});
        }
        return names;
    }

    private final String mLayout;

    public ScreensTest(String layout) {
        mLayout = layout;
    }

    @Test
    public void inflates() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The field is looked up by name, and getInt(null) reads it as a static field.
        int id = R.layout.class.getField(mLayout).getInt(null);
        // The FrameLayout parent lets the root's layout params resolve. attachToRoot false keeps
        // the view from being added to it.
        assertNotNull(host.getLayoutInflater().inflate(id, new FrameLayout(host), false));
    }
}
