/*
 * This is the home screen: a fixed set of eleven locations shown in a RecyclerView through a
 * LocationAdapter wrapped in a SectionedAdapter under three section headings. onCreate builds the
 * locations and sections, and onCreateView builds the adapters. onViewCreated creates the click
 * listeners and applies the list or grid layout chosen in preferences or saved state. Taps and
 * long presses map the adapter position to an index into locations and dispatch on that location's
 * URI scheme to the host activity through HomeFragmentListener. Folder URIs come from shared
 * preferences, or else from external storage directories, always ending in a slash.
 */
package com.brabevo.ubiquity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.dialogs.PasswordDialog;
import com.brabevo.ubiquity.grid.Location;
import com.brabevo.ubiquity.grid.LocationAdapter;
import com.brabevo.ubiquity.grid.SectionedAdapter;
import com.brabevo.util.FormatUtils;
import com.brabevo.vfs.UbiquityFileSystemManager;
import com.brabevo.widget.InfoPanel;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * HomeFragment
 *
 * Home screen showing the file locations and tools as a sectioned grid or list.
 */
public class HomeFragment extends Fragment implements PasswordDialog.PasswordDialogListener {
  /**
   * Callbacks the host activity must implement; onAttach rejects any other host.
   */
  public interface HomeFragmentListener {
    void openLocation(String alias, URI uri);

    void openFolder(URI data, String title, String type);

    void openCloud();

    void openWebServer();

    void openNetwork();
  }
  /**
   * Constant String used for tags to allow developers to track each log associated with "this" class.
   */
  public final static String TAG = HomeFragment.class.getSimpleName();
  /**
   * Request code used as target request code for the password dialog
   */
  private static final int REQUEST_PASSWORD = 1;
  private GridLayoutManager layoutManager;
  private RecyclerView recyclerView;
  private SectionedAdapter sectionAdapter;
  private List<SectionedAdapter.Section> sections;
  private Location[] locations;
  private LocationAdapter tileAdapter;
  private HomeFragmentListener listener;
  private View.OnClickListener itemClickListener;
  private View.OnLongClickListener itemLongClickListener;
  /**
   * 1 means list layout and 2 means grid layout, as set by showListLayout and showGridLayout.
   */
  private int layoutMode;
  private SharedPreferences preferences;

  public HomeFragment() {
    // Required empty public constructor
  }

  /**
   * Creates a HomePageFragment instance
   * @return The fragment object to fill in the UI
   */
  public static HomeFragment newInstance() {
    return new HomeFragment();
  }

  /**
   * Setting the adapter again makes the recycler rebind the tiles in the new style. The menu is
   * invalidated so onCreateOptionsMenu offers the switch back to grid.
   */
  private void showListLayout() {
    tileAdapter.setLayoutStyle(1);
    layoutManager.setSpanCount(2);
    recyclerView.setAdapter(sectionAdapter);
    layoutMode = 1;
    getActivity().invalidateOptionsMenu();
  }

  /**
   * The span count is recomputed from the screen width each time the grid is shown.
   */
  private void showGridLayout() {
    tileAdapter.setLayoutStyle(0);
    layoutManager.setSpanCount(calculateColumnCount());
    recyclerView.setAdapter(sectionAdapter);
    layoutMode = 2;
    getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    // On a fresh start the stored choice is read, defaulting to grid (2); on recreation the value
    // saved by onSaveInstanceState wins.
    if (savedInstanceState == null) {
      layoutMode = preferences.getInt("homepagefragment.layout", 2);
    }
    else {
      layoutMode = savedInstanceState.getInt("homepagefragment.layout");
    }
    // Each Location has a title, a scheme-only URI that the click listeners switch on, and an
    // alternate URI. Network, Cloud and Web Server have no alternate URI because they open through
    // dedicated callbacks. The getters read preferences through the context, and some create
    // directories.
    locations = new Location[]{
      new Location(getString(R.string.files_documents),
        URI.create("documents:///"),
        getDocumentsUri()),
      new Location(getString(R.string.files_photos),
        URI.create("photos:///"),
        getPhotosUri()),
      new Location(getString(R.string.files_videos),
        URI.create("videos:///"),
        getVideosUri()),
      new Location(getString(R.string.files_music),
        URI.create("music:///"),
        getMusicUri()),
      new Location("Archive",
        URI.create("archive:///"),
        getArchiveUri()),
      new Location("Secure",
        URI.create("secure:///"),
        getSecureUri()),
      new Location("Device",
        URI.create("device:///"),
        URI.create("android:///")),
      new Location("Bluetooth",
        URI.create("obex:///"),
        URI.create("obex:///")),
      new Location("Network",URI.create("network:///"), null),
      new Location("Cloud", URI.create("cloud:///"), null),
      new Location("Web Server", URI.create("webserver:///"), null),
    };

    sections = new ArrayList<>();
    // The indices 0, 6 and 10 line up with the Documents, Device and Web Server entries in
    // locations; keep them in step if the array changes.
    sections.add(new SectionedAdapter.Section(0, "Files"));
    sections.add(new SectionedAdapter.Section(6, "Places"));
    sections.add(new SectionedAdapter.Section(10, "Tools"));
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.homepage_options_menu, menu);
    // Only the toggle to the other layout is made visible, based on the current layoutMode.
    if (layoutMode == 1) {
      menu.findItem(R.id.menu_grid_layout).setVisible(true);
    }
    else if (layoutMode == 2) {
      menu.findItem(R.id.menu_list_layout).setVisible(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.homepage_fragment, container, false);

    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    // A span count of 1 is only a start value; showListLayout or showGridLayout sets the real one
    // from onViewCreated.
    layoutManager = new GridLayoutManager(getContext(), 1);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(layoutManager);

      /*
       * Click listener for the tile (the entire cell area)
       */
    tileAdapter = new LocationAdapter(getContext(), locations, R.layout.grid_tile_medium);
    // This delegates to itemClickListener, which is assigned in onViewCreated just before the
    // adapter is attached to the recycler, so tiles can't be clicked before it exists.
    tileAdapter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        itemClickListener.onClick(view);
      }
    });
    // The long press is always reported as consumed, whatever the inner listener does.
    tileAdapter.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        itemLongClickListener.onLongClick(view);
        return true;
      }
    });

    sectionAdapter = new SectionedAdapter(getContext(), R.layout.section, R.id.section_text,
      recyclerView, tileAdapter);
    sectionAdapter.setSections(sections.toArray(new SectionedAdapter.Section[sections.size()]));

    return view;
  }

  /**
   * Detach the fragment from the hosting activity and drop its listener.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onDialogCancelled(DialogFragment dialog) {

  }

  @Override
  public void onPasswordEntered(PasswordDialog dialog, char[] password) {
    // The key is set on the file system manager before the secure folder is opened with type
    // "private".
    UbiquityFileSystemManager.setKey(password);
    URI uri = getSecureUri();
    String title = getString(R.string.files_secure);
    listener.openFolder(uri, title, "private");
  }

  /**
   * The column count is the real display width minus the recycler's horizontal padding, divided by
   * the cell width, with at least 2 columns. Example: a width of 1080 px, padding of 32 px and a
   * cell of 150 px give 1048 / 150 = 6 columns with integer division. gridCellSize is fixed to
   * "small", so the small column width is the one used.
   */
  protected int calculateColumnCount() {
    // Divide the screen width (minus the padding) by the grid cell width
    String gridCellSize = "small";
    // This is the fallback width resource, kept only if no case below matches.
    int gridCellWidth = R.dimen.activity_horizontal_margin;

    switch (gridCellSize) {
      case "large":
        gridCellWidth = R.dimen.grid_column_width_large;
        break;
      case "medium":
        gridCellWidth = R.dimen.grid_column_width_medium;
        break;
      case "small":
        gridCellWidth = R.dimen.grid_column_width_small;
        break;
    }

    int width = getResources().getDimensionPixelSize(gridCellWidth);

    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics ();

    display.getRealMetrics(outMetrics);
    // The padding is read from the recycler view, which is already inflated when onViewCreated
    // calls showGridLayout.
    int paddding = recyclerView.getPaddingLeft() + recyclerView.getPaddingRight();
    int columns = Math.max(
      (outMetrics.widthPixels - paddding) / width, 2);
    return columns;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // This opens the secure URI with title "Private" whatever resultCode the request returns.
      case REQUEST_PASSWORD:
        URI uri = getSecureUri();
        listener.openFolder(uri, "Private", "downloads");
        break;
      default:
        break;
    }
  }

  /**
   * Attach the fragment to the hosting activity, which must implement
   * HomeFragmentListener.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that lacks HomeFragmentListener fails here with a RuntimeException, so later listener
    // calls assume a valid host until onDetach clears it.
    if (context instanceof HomeFragmentListener) {
      listener = (HomeFragmentListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.menu_grid_layout:
        // The choice is persisted before the switch, so a later fresh start opens in the same
        // layout.
        preferences.edit().putInt("homepagefragment.layout", 2).apply();
        showGridLayout();
        break;
      case R.id.menu_list_layout:
        preferences.edit().putInt("homepagefragment.layout", 1).apply();
        showListLayout();
        break;
      case R.id.menu_bookmarks:
        // Bookmarks and history are opened as pseudo-folders named after the menu item's title.
        listener.openFolder(URI.create("bookmarks:/"), item.getTitle().toString(), "bookmarks");
        break;
      case R.id.menu_history:
        listener.openFolder(URI.create("recent:/"), item.getTitle().toString(), "history");
        break;
      default:
        handled = false;
        break;
    }
    // Items not handled here fall through to the base implementation.
    return !handled ? super.onOptionsItemSelected(item) : handled;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("homepagefragment.layout", layoutMode);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The panel shows free and total space of external storage, for example "1.2 GB of 16 GB free
    // ".
    InfoPanel emptyState = new InfoPanel(view.getContext(), view);
    File sdcard = Environment.getExternalStorageDirectory();
    long total = sdcard.getTotalSpace();
    String free = FormatUtils.formatSize(sdcard.getFreeSpace());
    String size = FormatUtils.formatSize(total);
    emptyState.setIcon(R.drawable.ic_phone_android_24px);
    emptyState.setText(free + " of " + size + " free ");

    // Both listeners must exist before showListLayout or showGridLayout attaches the adapter that
    // forwards clicks to them.
    itemClickListener =  new ItemClickListener();
    itemLongClickListener = new ItemLongClickListener();
    // Any saved value other than 1 shows the grid.
    if (layoutMode == 1) {
      showListLayout();
    }
    else {
      showGridLayout();
    }
  }

  /**
   * A long press on one of the six file locations, Documents through Secure, calls openLocation
   * with the scheme as alias and a freshly resolved URI. Other schemes do nothing but are still
   * consumed. Nothing happens once onDetach has cleared the listener.
   */
  private class ItemLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
      if (listener != null) {
        // Get the list and the position of the clicked item
        int position = recyclerView.getChildAdapterPosition(view);
        position = sectionAdapter.toContentPosition(position);
        URI uri;
        Location location = locations[position];
        uri = location.alternateUri;

        switch (location.uri.getScheme()) {
          case "documents":
            listener.openLocation("documents", getDocumentsUri());
            break;
          case "photos":
            listener.openLocation("photos", getPhotosUri());
            break;
          case "videos":
            listener.openLocation("videos", getVideosUri());
            break;
          case "music":
            listener.openLocation("music", getMusicUri());
            break;
          case "archive":
            listener.openLocation("archive", getArchiveUri());
            break;
          case "secure":
            listener.openLocation("secure", getSecureUri());
            break;
        }
      }

      return true;
    }
  }

  /**
   * File locations resolve their URI again on each tap, so changed preferences apply without
   * rebuilding locations. Secure asks for a password first; Device and Bluetooth open their
   * alternate URI; Network, Cloud and Web Server use their own callbacks.
   */
  private class ItemClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Get the list and the position of the clicked item
      int position = recyclerView.getChildAdapterPosition(view);
      position = sectionAdapter.toContentPosition(position);
      URI uri;
      Location location = locations[position];

      switch (location.uri.getScheme()) {
        case "documents":
          uri = getDocumentsUri();
          listener.openFolder(uri, location.title, "documents");
          break;
        case "photos":
          uri = getPhotosUri();
          listener.openFolder(uri, location.title, "photos");
          break;
        case "videos":
          uri = getVideosUri();
          listener.openFolder(uri, location.title, "videos");
          break;
        case "music":
          uri = getMusicUri();
          listener.openFolder(uri, location.title, "music");
          break;
        case "archive":
          uri = getArchiveUri();
          listener.openFolder(uri, location.title, "archive");
          break;
        case "secure":
          showPasswordDialog();
          break;
        case "device":
          uri = location.alternateUri;
          listener.openFolder(uri, location.title, "device");
          break;
        case "obex":
          uri = location.alternateUri;
          listener.openFolder(uri, location.title, "bluetooth");
          break;
        case "network":
          listener.openNetwork();
          break;
        case "cloud":
          listener.openCloud();
          break;
        case "webserver":
          listener.openWebServer();
          break;
      }
      // A "select_content" analytics event is logged after every tap, whichever branch ran.
      Bundle params = new Bundle();
      params.putString("content_type", "homeItemClick");
      params.putString("item_id", "?");
      ViewFilesActivity.analytics.logEvent("select_content", params);
    }

    private void showPasswordDialog() {
      // This fragment is set as the dialog's target with REQUEST_PASSWORD, the code
      // onActivityResult matches on.
      DialogFragment passwordDialog = PasswordDialog.newInstance();
      passwordDialog.setTargetFragment(HomeFragment.this, REQUEST_PASSWORD);
      passwordDialog.show(getFragmentManager(), null);
    }
  }
  /**
   * The "documents" preference, when set, is parsed with URI.create, which throws
   * IllegalArgumentException on a malformed string. Otherwise the public Documents directory is
   * used and created if missing. A failed mkdir is only logged, and the URI is still returned.
   */
  private URI getDocumentsUri() {
    URI uri = null;
    String documents = PreferenceManager.getDefaultSharedPreferences(getContext())
      .getString("documents", null);
    if (documents != null) {
      uri = URI.create(documents);
    }
    if (uri == null) {
      // Unset or unavailable - use default
      File external;
      // Environment.DIRECTORY_DOCUMENTS only exists from API 19, so older devices build the path
      // under external storage by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      } else {
        external = new File(Environment.getExternalStorageDirectory(), "Documents");
      }

      if (!external.exists()) {
        boolean created = external.mkdir();
        if (!created) {
          Log.w(TAG, "Unable to create documents directory");
        }
      }

      uri = external.toURI();
      // File.toURI only adds a trailing slash when the directory exists, so a slash is appended to
      // keep the URI in folder form even if mkdir failed.
      if (!uri.getPath().endsWith("/")) {
        uri = URI.create(uri.toString() + "/");
      }
    }
    return uri;
  }

  /**
   * This falls back to the public DCIM directory, which is not created here if it is missing.
   */
  private URI getPhotosUri() {
    URI uri = null;
    String photos = PreferenceManager.getDefaultSharedPreferences(getContext())
      .getString("photos", null);
    if (photos != null) {
      uri = URI.create(photos);
    }
    if (uri == null) {
      // Unset or unavailable - use default

      uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toURI();
      if (!uri.getPath().endsWith("/")) {
        uri = URI.create(uri.toString() + "/");
      }
    }
    return uri;
  }

  /**
   * This falls back to the public Movies directory, which is not created here.
   */
  private URI getVideosUri() {
    URI uri = null;
    String videos = PreferenceManager.getDefaultSharedPreferences(getContext())
      .getString("videos", null);
    if (videos != null) {
      uri = URI.create(videos);
    }
    if (uri == null) {
      // Unset or unavailable - use default

      uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toURI();
      if (!uri.getPath().endsWith("/")) {
        uri = URI.create(uri.toString() + "/");
      }
    }
    return uri;
  }

  /**
   * This falls back to the public Music directory, which is not created here.
   */
  private URI getMusicUri() {
    URI uri = null;
    String music = PreferenceManager.getDefaultSharedPreferences(getContext())
      .getString("music", null);
    if (music != null) {
      uri = URI.create(music);
    }
    if (uri == null) {
      // Unset or unavailable - use default

      uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toURI();
      if (!uri.getPath().endsWith("/")) {
        uri = URI.create(uri.toString() + "/");
      }
    }
    return uri;
  }

  /**
   * The default is an Archive folder under external storage, created if missing, with the query
   * "?fs=s" added after the slash, for example file:/storage/emulated/0/Archive/?fs=s. A URI taken
   * from preferences gets no query added.
   */
  private URI getArchiveUri() {
    URI uri = null;
    String archive = PreferenceManager.getDefaultSharedPreferences(getContext())
      .getString("archive", null);
    if (archive != null) {
      uri = URI.create(archive);
    }
    if (uri == null) {
      // Unset or unavailable - use default

      File external = new File(Environment.getExternalStorageDirectory(), "Archive");
      if (!external.exists()) {
        boolean created = external.mkdir();
        if (!created) {
          Log.w(TAG, "Unable to create archive directory");
        }
      }

      uri = external.toURI();
      if (!uri.getPath().endsWith("/")) {
        uri = URI.create(uri.toString() + "/");
      }
      uri = URI.create(uri.toString() + "?fs=s");
    }
    return uri;
  }

  /**
   * This is built like getArchiveUri, with a Secure folder and the query "?w=c" added only to the
   * default. The result is used both for the tile click and after the password is entered.
   */
  private URI getSecureUri() {
    URI uri = null;
    String secure = PreferenceManager.getDefaultSharedPreferences(getContext())
      .getString("secure", null);
    if (secure != null) {
      uri = URI.create(secure);
    }
    if (uri == null) {
      // Unset or unavailable - use default

      File external = new File(Environment.getExternalStorageDirectory(), "Secure");
      if (!external.exists()) {
        boolean created = external.mkdir();
        if (!created) {
          Log.w(TAG, "Unable to create secure directory");
        }
      }

      uri = external.toURI();
      if (!uri.getPath().endsWith("/")) {
        uri = URI.create(uri.toString() + "/");
      }
      uri = URI.create(uri.toString() + "?w=c");
    }
    return uri;
  }
}
