/*
 * Shows a fixed list of channels in a spinner, each row a logo and a name. BaseAdapter builds
 * dropdown rows through getView as well, so one layout serves both the closed spinner and its open
 * list. The list given to the constructor is kept as is, so changes to it show only after the
 * adapter is told its data changed.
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

public class ChannelSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private List<ChannelItem> items;

    public ChannelSpinnerAdapter(Activity activity, List<ChannelItem> items) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // Logos are cached in memory only, never on disk.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.considerExifParams(false);

        imageOptions = builder.build();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final SpinnerViewHolder spinnerViewHolder;

        // Only a new row is inflated and searched for its views; reused rows bring their holder in
        // the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.medialistspinnerrow, viewGroup, false);

            spinnerViewHolder = new SpinnerViewHolder();
            spinnerViewHolder.logo = view.findViewById(R.id.MediaLogo);
            spinnerViewHolder.name = view.findViewById(R.id.MediaName);

            view.setTag(spinnerViewHolder);
        } else {
            spinnerViewHolder = (SpinnerViewHolder) view.getTag();
        }

        final ChannelItem channelItem = items.get(i);
        if (channelItem != null) {
            // Set first so a reused row does not keep the previous channel's logo; it stays when
            // the URL is empty.
            spinnerViewHolder.logo.setImageResource(R.drawable.ic_launcher);
            spinnerViewHolder.logo.setTag(R.drawable.ic_launcher);

            if (!channelItem.getLogoUrl().equals("")) {
                ImageLoader.getInstance().displayImage(channelItem.getLogoUrl(), spinnerViewHolder.logo, imageOptions);
            }

            spinnerViewHolder.name.setText(channelItem.getName());
        }

        return view;
    }

    private static class SpinnerViewHolder {
        ImageView logo;

        TextView name;
    }
}
