/*
 * Launches MainActivity under Robolectric and checks the first screen: the application object, the
 * fragment in the main container, the toolbar title, the version text, the device-search image and
 * both Connect buttons. It then builds a text tree of the visible decor view with the recursive
 * describe and prints it, so a run shows what a user would see at start.
 */
package com.draverio.sentinelconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the README's start command runs this and shows what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsToolbarAndMainScreen() {
        // setupActivity takes the activity through create, start and resume, so its layout and
        // first fragment exist before the lookups below.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(RuntimeEnvironment.getApplication() instanceof SentinelConfig);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof MainFragment);
        assertEquals("SentinelConfig", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Version : 1.0 Build : 1", text(activity, R.id.main_versionText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_findingDeviceImage).getVisibility());
        assertEquals("Connect", text(activity, R.id.main_configureBle));
        assertEquals("Connect", text(activity, R.id.main_configureWifi));

        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", screen);
        System.out.println("First screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lists the shown views that have an id or a text, indented as they nest. */
    static void describe(View view, String indent, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden children
        // never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app package's resource range, are named. Framework
        // ids, 0 and View.NO_ID give an empty name, which keeps getResourceEntryName to the app's
        // own resources.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A view with neither a name nor a text prints nothing, but its children are still walked.
        // For example, an unnamed LinearLayout holding a TextView "Connect" prints only the
        // TextView line, indented two spaces deeper.
        if (!name.isEmpty() || !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(name)
                    .append(text.isEmpty() ? "" : " \"" + text + "\"").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
