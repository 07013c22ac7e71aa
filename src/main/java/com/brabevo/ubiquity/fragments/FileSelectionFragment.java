/*
 * A file list that adds multi-select to ViewFilesFragment and hands the chosen files to the
 * hosting activity. A long press checks an item and starts a selection state: the activity title
 * shows the checked count and the options menu is rebuilt with the select action. Choosing that
 * action collects the checked entries' FileObjects and passes them to the activity, which must
 * implement OnFilesSelectedListener. Outside the selection state, taps go on to the base class.
 * The listing drops hidden entries and sorts, except at the "root:/" listing.
 */
package com.brabevo.ubiquity.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.vfs.FileObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectionFragment extends ViewFilesFragment 
    implements AdapterView.OnItemLongClickListener {

  /**
   * The title, location URI, action and flag are stored in the arguments under the keys "name",
   * "data", "type" and "view_roots".
   */
  public static FileSelectionFragment newInstance(String title, Uri uri, String action,
      boolean choose) {
    FileSelectionFragment fragment = new FileSelectionFragment();
    Bundle args = new Bundle();
    args.putParcelable("data", uri);
    args.putString("type", action);
    args.putString("name", title);
    args.putBoolean("view_roots", choose);
    fragment.setArguments(args);
    return fragment;
  }

  public interface OnFilesSelectedListener {
    void onFilesSelected(List<FileObject> files);
  }

  /**
   * True from the first long-press check until the checked count falls back to zero; it decides
   * both the menu contents and whether taps are consumed here.
   */
  private boolean inActionMode;
  /**
   * The activity title captured when selection starts, put back when the last item is unchecked.
   */
  private CharSequence actionModeTitle;
  private OnFilesSelectedListener listener2;

  /**
   * The menu is only filled while selecting, so outside selection the fragment adds no items.
   */
  private boolean inflateSelectionMenu(Menu menu, MenuInflater inflater) {
    if (inActionMode) {
      inflater.inflate(R.menu.get_content_context_mode, menu);
    }

    return inActionMode;
  }

  private boolean handleMenuItem(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.menu_select:
        selectCheckedFiles();
        break;
      default:
        handled = false;
        break;
    }

    return handled;
  }

  private boolean isSelectionActive(Menu menu) {
    return inActionMode;
  }

  /**
   * CHOICE_MODE_MULTIPLE checks an item on every tap. Outside selection, the check is undone and
   * false is returned so onItemClick forwards the tap to the base class. Inside selection, the
   * tap's own check toggle stands and only the title is refreshed.
   */
  private boolean handleItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (inActionMode) {
      updateActionMode(parent, view, position, id);
    } else {
      listView.setItemChecked(position, false);
    }

    return inActionMode;
  }

  /*
   * ------------------------- OnItemLongClickListener methods
   * _________________________
   */

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    return toggleItemSelection(parent, view, position, id);
  }

  /**
   * The check state is flipped by hand, and the long press is always consumed so no ordinary click
   * follows it.
   */
  private boolean toggleItemSelection(AdapterView<?> parent, View view, int position, long id) {
    listView.setItemChecked(position, !listView.isItemChecked(position));
    updateActionMode(parent, view, position, id);
    return true;
  }

  /**
   * There are three cases by checked count. Example: a long press on an unchecked item gives a
   * count of 1, which saves the title, shows the count and rebuilds the menu. A tap on a second
   * item gives 2, which only refreshes the title. Unchecking both gives 0, which restores the
   * saved title and rebuilds the menu without the select item.
   */
  private void updateActionMode(AdapterView<?> parent, View view, int position, long id) {
    int selected = listView.getCheckedItemCount();
    if (selected == 0) {
      Log.d(TAG, "destroy action mode");
      inActionMode = false;
      getActivity().setTitle(actionModeTitle);
      getActivity().invalidateOptionsMenu();
    } else if (!inActionMode && selected == 1) {
      Log.d(TAG, "start action mode");
      inActionMode = true;
      actionModeTitle = getActivity().getTitle();
      getActivity().setTitle(
          getResources().getString(R.string.selected, listView.getCheckedItemCount()));
      getActivity().invalidateOptionsMenu();
    } else {
      Log.d(TAG, "update action mode");
      getActivity().setTitle(
          getResources().getString(R.string.selected, listView.getCheckedItemCount()));
    }
  }

  private void selectCheckedFiles() {
    // getCheckedItemPositions can keep positions whose value is false after unchecking, so only
    // true entries are kept. The list is presized from the checked count.
    List<FileObject> items = new ArrayList<>(listView.getCheckedItemCount());
    SparseBooleanArray checked = listView.getCheckedItemPositions();
    for (int i = 0; i < checked.size(); i++) {
      if (checked.valueAt(i)) {
        int position = checked.keyAt(i);
        items.add(adapter.getItem(position).file);
      }
    }

    listener2.onFilesSelected(items);
  }

  @Override
  protected List<FileEntry> filterAndSort(List<FileEntry> list) {
    // The root listing is returned as given, with no hidden-file filter and no sort.
    if (!dataUri.equals(Uri.parse("root:/"))) {
      // do some filtering
      List<FileEntry> copy = new ArrayList<>();
      // When bit 0x20 of the application's filter flags is set, hidden entries pass the filter.
      boolean showHidden = (appState.getFilterFlags() & 0x20) != 0;
      HiddenFileFilter filter = new HiddenFileFilter(showHidden);
      for (FileEntry file : list) {
        if (filter.accept(file)) {
          copy.add(file);
        }
      }

      // The sort runs on the filtered copy, so the incoming list is left in its order.
      Collections.sort(copy, new FileComparator(sortColumn, sortOrder));
      return copy;
    }
    else {
      return list;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException if the host activity does not implement
    // OnFilesSelectedListener, so selectCheckedFiles can rely on listener2.
    listener2 = (OnFilesSelectedListener) getActivity();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflateSelectionMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root;
    // Index 1 picks the grid layout; 0 and any other value fall back to the list layout.
    switch (appState.getLayoutIndex()) {
      case 0:
        root = inflater.inflate(R.layout.fragment_files_list, container, false);
        break;
      case 1:
        root = inflater.inflate(R.layout.fragment_files_grid, container, false);
        // Looked up early so the grid can be configured here with the stored layout size.
        listView = (AbsListView)root.findViewById(android.R.id.list);
        String layoutSize = layoutPrefs.getLayoutSize();
        applyGridColumnWidth((GridView)listView, layoutSize);
        break;
      default:
        root = inflater.inflate(R.layout.fragment_files_list, container, false);
        break;
    }

    // The base's empty and loaded states look up their views in emptyView.
    emptyView = root;
    setWatermark(root);
    listView = (AbsListView)root.findViewById(android.R.id.list);
    // Multiple choice lets checks from long presses and taps build up across items.
    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setAdapter(adapter);

    return root;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // only pass alone to fragment for handling if its not being handled here
    if (!handleItemClick(parent, view, position, id)) {
      super.onItemClick(parent, view, position, id);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return handleMenuItem(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    isSelectionActive(menu);
  }
}
