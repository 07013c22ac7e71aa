package com.brabevo.ubiquity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brabevo.ManifestProviders;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.dialogs.BaseFileTaskDialog;
import com.brabevo.ubiquity.files.FileEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The launcher started as Android starts it, and the steps the tests take on its screens. */
public final class Launcher {

    private Launcher() {
    }

    /** Creates the manifest's providers, grants the permissions and starts the launcher activity. */
    public static ActivityController<ViewFilesActivity> start(String... granted) throws Exception {
        ManifestProviders.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(ViewFilesActivity.class).setup();
    }

    /** Runs the main looper until done; lists, tasks and servers work on other threads. */
    public static void await(BooleanSupplier done) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int tries = 0; tries < 3000 && !done.getAsBoolean(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the progress dialog of the activity's file task is gone: the task has ended. */
    public static void awaitTask(FragmentActivity activity) throws Exception {
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseFileTaskDialog) {
                    return false;
                }
            }
            return true;
        });
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The screen the activity shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T current(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The home screen's tile with the title. */
    public static View tile(Activity activity, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (hasText(tiles.getChildAt(i), title)) {
                return tiles.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the home tile and returns the screen it opens. */
    public static <T extends Fragment> T tapTile(FragmentActivity activity, String title) {
        tile(activity, title).performClick();
        return current(activity);
    }

    public static AbsListView list(Fragment fragment) {
        return (AbsListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The names the file list shows, in its order. */
    public static List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(fragment).getCount(); i++) {
            names.add(((FileEntry) list(fragment).getItemAtPosition(i)).name);
        }
        return names;
    }

    /** Taps the named entry once the list shows it. */
    public static void click(Fragment fragment, String name) throws Exception {
        await(() -> names(fragment).contains(name));
        list(fragment).performItemClick(null, names(fragment).indexOf(name), 0);
    }

    /** Checks the named entries (a long press starts the selection mode) and picks an item of its menu. */
    public static void select(Fragment fragment, int item, String... names) throws Exception {
        for (String name : names) {
            await(() -> names(fragment).contains(name));
            list(fragment).setItemChecked(names(fragment).indexOf(name), true);
        }
        ActionMode mode = ReflectionHelpers.getField(list(fragment), "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(item).isEnabled());
        mode.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the toolbar's menu item. */
    public static void menu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app that takes the intent, for the share menus to send to. */
    public static void receiver(Intent intent) {
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "receiver";
        receiver.activityInfo.name = "Receiver";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, receiver);
    }

    /** Makes the folder and a file in it with the text. */
    public static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String read(File file) throws IOException {
        return read(new FileInputStream(file));
    }
}
