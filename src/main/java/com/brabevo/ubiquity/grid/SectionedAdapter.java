/*
 * Wraps another RecyclerView adapter and inserts section header rows between its items. Headers
 * are stored in a SparseArray keyed by their adapter position, and toContentPosition maps every
 * other adapter position back to the wrapped adapter's position. View type 0 is reserved for
 * headers and wrapped types are shifted up by one, so creation and binding can route each row. An
 * observer on the wrapped adapter tracks whether it has any items and relays its change events. A
 * span lookup on the grid makes each header fill a whole row. setSections must be called to place
 * headers.
 */
package com.brabevo.ubiquity.grid;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView, int titleId) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(titleId);
        }
    }

    public static class Section {
        CharSequence title;
        /**
         * Content position the header goes before, in the wrapped adapter's numbering.
         */
        int index;
        /**
         * Adapter position after earlier headers are counted in; set by setSections and used as
         * the SparseArray key.
         */
        int position;

        public Section(int index, CharSequence title) {
            this.index = index;
            this.title = title;
        }
    }

    private RecyclerView.Adapter wrappedAdapter;
    private SparseArray<Section> sections;
    private int layoutId;
    private int accentColor;
    /**
     * True until the first change callback; when the wrapped adapter becomes empty, the headers
     * are hidden along with the content.
     */
    private boolean hasContent = true;
    private final Context context;

    public SectionedAdapter(Context context, int layoutId, int accentColor,
                            RecyclerView mainRecyclerView,
                            RecyclerView.Adapter wrappedAdapter) {

        sections = new SparseArray<>();

        this.layoutId = layoutId;
        this.accentColor = accentColor;
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;

        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Recomputed on every callback, so getItemCount drops to 0 as soon as the wrapped
                // adapter is empty.
                hasContent = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasContent = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasContent = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }
        });

        // The recycler view must already use a GridLayoutManager, otherwise this cast throws
        // ClassCastException.
        final GridLayoutManager layoutManager = (GridLayoutManager) mainRecyclerView.getLayoutManager();
		layoutManager.setSpanSizeLookup(
				new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						// A header spans all columns, forcing a new row; content items take one
						// column each.
						return isHeader(position) ? layoutManager.getSpanCount() : 1;
					}
				});
	}

    private boolean isHeader(int position) {
        return sections.get(position) != null;
    }

    @Override
    public int getItemCount() {
        // Example: 10 wrapped items and 2 sections give 12 rows; with no content, 0 rows.
        return hasContent ? wrappedAdapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // header type = 0, so wrapped adapter has to be offset by 1
        return isHeader(position) ? 0 : wrappedAdapter.getItemViewType(toContentPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 0 is only ever produced for header positions by getItemViewType.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new HeaderViewHolder(itemView, accentColor);
        } else {
            // Subtracting 1 undoes the shift applied in getItemViewType.
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeader(position)) {
            ((HeaderViewHolder) holder).titleView.setText(sections.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(holder, toContentPosition(position));
        }
    }

    public void setSections(Section[] sections) {
        // Previous headers are dropped; the new array replaces them entirely.
        this.sections.clear();

        // Sort sections according to their index.
        Arrays.sort(sections, new Comparator() {
            public int compareSections(Section o1, Section o2) {
				// Sections with equal index compare as equal; they end up at consecutive
				// positions, both before the same item.
				return o1.index == o2.index ? 0 : o1.index < o2.index ? -1 : 1;
            }

            @Override
			public int compare(Object o1, Object o2) {
				return compareSections((Section) o1, (Section) o2);
			}
        });

        // To calculate position, we increase the position by how many sections we added so
        // far assuming that the content is already in proper place.
        int offset = 0;
        // Example: sections with indices 0 and 3 get positions 0 and 4, so items 0 to 2 sit at 1
        // to 3 and item 3 sits at 5. Arrays.sort reorders the caller's array in place.
        for (Section section: sections) {
            section.position = section.index + offset;
            // Positions grow with each section, so keys arrive in ascending order, as append
            // expects.
            this.sections.append(section.position, section);
            offset++;
        }

        notifyDataSetChanged();
    }

    /**
     * Header ids count down from Integer.MAX_VALUE by header order, so wrapped ids must stay below
     * them to remain distinct.
     */
    @Override
    public long getItemId(int position) {
        // reserve the last set of ids for section headers
        return isHeader(position) ?
                Integer.MAX_VALUE - sections.indexOfKey(position) :
                wrappedAdapter.getItemId(toContentPosition(position));
    }

    public int toContentPosition(int position) {
        if (isHeader(position)) {
            // Headers have no content position; callers must check isHeader first.
            return -1;
        }

        int offset = 0;
        // SparseArray iterates keys in ascending order. Example: headers at 0 and 4 and position 5
        // give offset -2, so content 3; position 2 stops at the second header with offset -1, so
        // content 1.
        for (int i=0; i<sections.size(); i++) {
            Section section = sections.valueAt(i);

            // each header before the position shifts the content back by one
            if (section.position <= position) {
                offset--;
            } else {
                return position + offset;
            }
        }

        return position + offset;
    }
}
