/*
 * Lists program entries, each row showing a channel name and logo with a program's name, time and
 * description. Rows are reused through a holder kept in the view tag, and the list is kept as
 * given. With hideLogos set, every row keeps the launcher icon and no image is fetched.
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

public class ProgramAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private List<ProgramItem> items;
    /**
     * Fixed at construction, since no setter changes it.
     */
    private boolean hideLogos;

    public ProgramAdapter(Activity activity, List<ProgramItem> items, boolean hideLogos) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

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
    public ProgramItem getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ProgramViewHolder programViewHolder;

        // New rows are inflated once and their five views looked up; reused rows skip this.
        if (view == null) {
            view = inflater.inflate(R.layout.nowlistlistviewrow, viewGroup, false);

            programViewHolder = new ProgramViewHolder();
            programViewHolder.name = view.findViewById(R.id.MediaName);
            programViewHolder.logo = view.findViewById(R.id.MediaLogo);
            programViewHolder.contentName = view.findViewById(R.id.ContentName);
            programViewHolder.contentTime = view.findViewById(R.id.ContentTime);
            programViewHolder.description = view.findViewById(R.id.ContentDescription);

            view.setTag(programViewHolder);
        } else {
            programViewHolder = (ProgramViewHolder) view.getTag();
        }

        final ProgramItem programItem = items.get(i);
        // A null entry leaves the reused row's old text in place.
        if (programItem != null) {
            programViewHolder.name.setText(programItem.getChannelName());
            // Set before any load so a reused row never keeps another channel's logo; it remains
            // the image when logos are hidden or the URL is empty.
            programViewHolder.logo.setImageResource(R.drawable.ic_launcher);
            programViewHolder.logo.setTag(R.drawable.ic_launcher);

            if (!this.hideLogos) {
                // Read only when logos are shown, so a null URL throws only in that case.
                if (!programItem.getLogoUrl().equals("")) {
                    ImageLoader.getInstance().displayImage(programItem.getLogoUrl(), programViewHolder.logo, imageOptions);
                }
            }

            programViewHolder.contentName.setText(programItem.getContentName());
            programViewHolder.contentTime.setText(programItem.getContentTime());
            programViewHolder.description.setText(programItem.getDescription());
        }

        return view;
    }

    private static class ProgramViewHolder {
        TextView name;
        ImageView logo;
        TextView contentName;
        TextView contentTime;
        TextView description;
    }
}
