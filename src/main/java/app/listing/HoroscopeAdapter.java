/*
 * Binds HoroscopeItem rows to a list. When no recycled view is given, getView inflates a row,
 * finds its logo and name views once and keeps them in a holder set as the view's tag. For a
 * recycled view it reads the holder back from the tag, so the layout is searched once per row
 * view, not once per bind.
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

import java.util.List;

/**
 * List adapter for the horoscope signs: logo and name. Ids are positions, and the list is kept by
 * reference.
 */
public class HoroscopeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HoroscopeItem> items;

    public HoroscopeAdapter(Activity activity, List<HoroscopeItem> items) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HoroscopeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final HoroscopeViewHolder horoscopeViewHolder;

        // Only a new row is inflated and given a holder; the tag is how the else branch recovers
        // it.
        if (view == null) {
            view = inflater.inflate(R.layout.horoscopelistlistviewrow, viewGroup, false);

            horoscopeViewHolder = new HoroscopeViewHolder();
            horoscopeViewHolder.logo = view.findViewById(R.id.HoroscopeLogo);
            horoscopeViewHolder.name = view.findViewById(R.id.HoroscopeName);

            view.setTag(horoscopeViewHolder);
        } else {
            // The cast relies on every view passed in having been tagged by the branch above.
            horoscopeViewHolder = (HoroscopeViewHolder) view.getTag();
        }

        final HoroscopeItem horoscopeItem = items.get(i);
        // A null item leaves the reused row showing its previous logo and name.
        if (horoscopeItem != null) {
            // getLogo holds a drawable resource id, so it goes straight to setImageResource.
            horoscopeViewHolder.logo.setImageResource(horoscopeItem.getLogo());
            horoscopeViewHolder.name.setText(horoscopeItem.getName());
        }

        return view;
    }

    private static class HoroscopeViewHolder {
        ImageView logo;
        TextView name;
    }
}
