/*
 * Lists schedule items, each row showing a title and a logo, with rows reused through a holder in
 * the view tag. The list is kept as given, so changes to it show only after the adapter is told
 * its data changed. hideLogos is fixed at construction and, when set, leaves every row on the
 * launcher icon without loading any image.
 */
package app.listing;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvimex.canlitv.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ScheduleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private List<ScheduleItem> items;
    private boolean hideLogos;

    public ScheduleAdapter(Activity activity, List<ScheduleItem> items, boolean hideLogos) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // Logos are cached in memory only, never on disk.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.considerExifParams(false);

        imageOptions = builder.build();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.hideLogos = hideLogos;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ScheduleItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ScheduleViewHolder scheduleViewHolder;

        // Only new rows are inflated and searched for their views; reused ones take the holder
        // from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.schedulelistlistviewrow, viewGroup, false);

            scheduleViewHolder = new ScheduleViewHolder();
            scheduleViewHolder.name = view.findViewById(R.id.MediaName);
            scheduleViewHolder.logo = view.findViewById(R.id.MediaLogo);

            view.setTag(scheduleViewHolder);
        } else {
            scheduleViewHolder = (ScheduleViewHolder) view.getTag();
        }

        final ScheduleItem scheduleItem = items.get(i);
        // A null item leaves the reused row as it was.
        if (scheduleItem != null) {
            scheduleViewHolder.name.setText(scheduleItem.getTitle());
            // Set before loading so a reused row never shows another item's logo; it stays when
            // logos are hidden or the URL is empty.
            scheduleViewHolder.logo.setImageResource(R.drawable.ic_launcher);
            scheduleViewHolder.logo.setTag(R.drawable.ic_launcher);

            if (!this.hideLogos) {
                // Checked only when logos are shown, so a null URL throws only then.
                if (!scheduleItem.getLogoUrl().equals("")) {
                    ImageLoader.getInstance().displayImage(scheduleItem.getLogoUrl(), scheduleViewHolder.logo, imageOptions);
                }
            }
        }

        return view;
    }

    private static class ScheduleViewHolder {
        TextView name;
        ImageView logo;
    }
}
