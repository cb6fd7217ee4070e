/*
 * Binds ProgramEntry rows to a list. When no recycled view is given, getView inflates a row, finds
 * its time and title views once and stores them in a holder set as the view's tag. On later calls
 * it reads that holder back from the tag instead of searching the layout again, then writes the
 * entry's texts.
 */
package app.listing;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvimex.canlitv.R;

import java.util.List;

/**
 * List adapter for one day of the Schedule screen: a time and a title per row. Ids are positions,
 * and the list is kept by reference.
 */
public class DayScheduleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ProgramEntry> items;

    public DayScheduleAdapter(Activity activity, List<ProgramEntry> items) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProgramEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final EntryViewHolder entryViewHolder;

        // A new row gets its holder here; the tag set below is what lets the else branch find the
        // views again.
        if (view == null) {
            view = inflater.inflate(R.layout.schedulelistlistviewrow2, viewGroup, false);

            entryViewHolder = new EntryViewHolder();
            entryViewHolder.time = view.findViewById(R.id.ContentTime);
            entryViewHolder.title = view.findViewById(R.id.ContentName);

            view.setTag(entryViewHolder);
        } else {
            // The cast holds as long as every view passed in was made by this method, which tags
            // each one.
            entryViewHolder = (EntryViewHolder) view.getTag();
        }

        final ProgramEntry programEntry = items.get(i);
        // For a null entry the row keeps whatever texts it showed before.
        if (programEntry != null) {
            entryViewHolder.time.setText(programEntry.getTime());
            entryViewHolder.title.setText(programEntry.getTitle());
        }

        return view;
    }

    private static class EntryViewHolder {
        TextView time;
        TextView title;
    }
}
