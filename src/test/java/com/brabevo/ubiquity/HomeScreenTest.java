/*
 * Starts the app the way a launcher does, through the manifest's launch intent, and checks the
 * home screen's tiles. The tile titles are read by walking the recycler view's children. The
 * list/grid switch is then exercised by picking the toolbar item, and a second launch shows that
 * the layout comes back from the stored preference.
 */
package com.brabevo.ubiquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevo.ManifestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen, started from the launcher entry of the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startProviders() throws Exception {
        // Providers named in the manifest must exist before the activity starts.
        ManifestProviders.start();
    }

    private Activity launch() throws Exception {
        // The activity class comes from the manifest's launcher entry rather than a fixed class,
        // so the test follows whatever the manifest declares.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so the tiles are laid out.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Depth-first walk that collects every TextView's text in child order, so titles come out in
     * tile order.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherShowsTheHomeTiles() throws Exception {
        RecyclerView tiles = (RecyclerView) launch().findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        texts(tiles, titles);
        // Fourteen titles in this exact order; any added text view in a tile would break the
        // match.
        assertEquals(Arrays.asList("Files", "Documents", "Photos", "Videos", "Music", "Archive", "Secure",
                "Places", "Device", "Bluetooth", "Network", "Cloud", "Tools", "Web Server"), titles);
    }

    @Test
    public void listGridSwitchChangesTheTilesAndIsKept() throws Exception {
        Activity activity = launch();
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The default grid has four columns and each tile's layout is vertical.
        assertEquals(4, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) tiles.getChildAt(1)).getOrientation());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_list_layout).isVisible());
        // Switches to the list layout.
        toolbar.getMenu().performIdentifierAction(R.id.menu_list_layout, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // After the switch: two columns, horizontal tiles, and the choice stored as 1 under the
        // preference key.
        assertEquals(2, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) tiles.getChildAt(1)).getOrientation());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("homepagefragment.layout", 0));

        // A fresh launch reads the stored layout and starts with two horizontal-tile columns.
        RecyclerView restarted = (RecyclerView) launch().findViewById(R.id.recycler_view);
        assertEquals(2, ((GridLayoutManager) restarted.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) restarted.getChildAt(1)).getOrientation());
    }
}
