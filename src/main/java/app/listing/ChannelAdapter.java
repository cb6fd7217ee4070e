/*
 * Feeds a ListView of channel rows from a full list (allItems) and the rows shown (visibleItems),
 * which start as the same list. Three filters narrow visibleItems by category number, by text, or
 * by text among favorites. They share one cached filter field, and resetFilter clears it and
 * restores the full list. getView draws each row's logo, code, name and heart icon, and paints the
 * row orange when its code equals the value from setQuery. None of the setters notify the list, so
 * their changes show on the next redraw or filter result.
 */
package app.listing;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvimex.canlitv.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"rawtypes", "unchecked", "Convert2Lambda", "CharsetObjectCanBeUsed"})
public class ChannelAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    // Filled by whichever of the three getters runs first; the others then return this same object
    // until resetFilter sets it back to null.
    private Filter searchFilter;
    private List<ChannelItem> visibleItems;
    private List<ChannelItem> allItems;
    // Matched exactly against each row's code in getView to pick the highlighted row.
    private String query = "";
    private boolean whiteIcons;
    private List<String> favorites = new ArrayList<>();

    public ChannelAdapter(Activity activity, List<ChannelItem> items, boolean whiteIcons) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.considerExifParams(false);

        imageOptions = builder.build();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        visibleItems = items;
        allItems = items;
        this.whiteIcons = whiteIcons;
    }

    // A term holding one category number keeps the rows whose |-separated category list contains
    // it.
    public Filter getCategoryFilter() {
        if (searchFilter == null) {
            searchFilter = new CategoryFilter();
        }
        return searchFilter;
    }

    // Only stored; rows change color the next time getView runs for them.
    public void setQuery(String query) {
        this.query = query;
    }

    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    public Filter getFavoriteFilter() {
        if (searchFilter == null) {
            searchFilter = new FavoriteSearchFilter();
        }
        return searchFilter;
    }

    // Replaces both lists with the one given and drops any filtered view; the cached filter stays.
    public void setItems(List<ChannelItem> items) {
        this.visibleItems = items;
        this.allItems = items;
    }

    public Filter getSearchFilter() {
        if (searchFilter == null) {
            searchFilter = new ChannelSearchFilter();
        }
        return searchFilter;
    }

    // To switch to another kind of filter, call this first, since otherwise the getters return the
    // cached one. The list is not told to redraw here.
    public void resetFilter() {
        searchFilter = null;
        this.visibleItems = allItems;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a place in visibleItems, not a channel.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelViewHolder channelViewHolder;
        // A new row is inflated and its views are looked up once; reused rows carry their holder
        // in the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.medialistlistviewrow, parent, false);

            channelViewHolder = new ChannelViewHolder();
            channelViewHolder.logo = convertView.findViewById(R.id.MediaLogo);
            channelViewHolder.numberText = convertView.findViewById(R.id.MediaNo);
            channelViewHolder.nameText = convertView.findViewById(R.id.MediaName);
            channelViewHolder.favoriteButton = convertView.findViewById(R.id.FavoriteButton);

            convertView.setTag(channelViewHolder);
        } else {
            channelViewHolder = (ChannelViewHolder) convertView.getTag();
        }

        final ChannelItem channelItem = visibleItems.get(position);
        // A null entry leaves the reused row showing what it last held.
        if (channelItem != null) {
            if (query.equals(channelItem.getCode())) {
                convertView.setBackgroundResource(R.color.colorOrange);
            } else {
                // Cleared because a reused row may still be orange from another channel.
                convertView.setBackground(null);
            }

            // Set before any load so a reused row does not keep another channel's logo; it stays
            // as the image when the URL is empty.
            channelViewHolder.logo.setImageResource(R.drawable.ic_launcher);
            channelViewHolder.logo.setTag(R.drawable.ic_launcher);

            if (!channelItem.getLogoUrl().equals("")) {
                ImageLoader.getInstance().displayImage(channelItem.getLogoUrl(), channelViewHolder.logo, imageOptions);
            }

            channelViewHolder.numberText.setText(channelItem.getCode());
            channelViewHolder.nameText.setText(channelItem.getName());
            // Filled heart for codes in favorites and outlined otherwise, in white or red as
            // chosen at construction.
            if (this.whiteIcons) {
                if (favorites.contains(channelItem.getCode())) {
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                } else {
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                }
            } else {
                if (favorites.contains(channelItem.getCode())) {
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_red_24dp);
                } else {
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_red_24dp);
                }
            }
        }

        return convertView;
    }

    private static class ChannelViewHolder {
        ImageView logo;
        ImageView favoriteButton;

        TextView numberText;
        TextView nameText;
    }

    private class CategoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence searchTerm) {
            final FilterResults filterResults = new FilterResults();

            // Unlike the two text filters, an empty term also returns the whole list.
            if (searchTerm == null || searchTerm.length() == 0) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                final List<ChannelItem> filteredChannelItems = new ArrayList<>();
                final String filterString = searchTerm.toString();

                for (final ChannelItem channelItem : allItems) {
                    // The bar is escaped because split takes a regex, in which a bare | matches
                    // the empty string and would split between every character. Example: "3|12"
                    // gives ["3", "12"], so a term of 12 matches and 1 does not.
                    final List<String> tags = Arrays.asList(channelItem.getCategoryNo().split("\\|"));

                    if (tags.contains(filterString)) {
                        filteredChannelItems.add(channelItem);
                    }
                }

                filterResults.values = filteredChannelItems;
                filterResults.count = filteredChannelItems.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            final List<ChannelItem> filteredChannelItems = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (final Object channel : (List<?>) results.values) {
                    if (channel instanceof ChannelItem) {
                        filteredChannelItems.add((ChannelItem) channel);
                    }
                }
            }

            visibleItems = filteredChannelItems;
            notifyDataSetChanged();
        }
    }

    private class ChannelSearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence searchTerm) {
            final FilterResults filterResults = new FilterResults();

            if (searchTerm == null) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                final List<ChannelItem> filteredChannelItems = new ArrayList<>();
                final String filterString = searchTerm.toString().toLowerCase(new Locale("tr", "TR"));

                for (final ChannelItem channelItem : allItems) {
                    final String name = channelItem.getName().toLowerCase(new Locale("tr", "TR"));
                    final String description = channelItem.getDescription().toLowerCase(new Locale("tr", "TR"));

                    if (name.contains(filterString) || description.contains(filterString)) {
                        filteredChannelItems.add(channelItem);
                    }
                }

                filterResults.values = filteredChannelItems;
                filterResults.count = filteredChannelItems.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            final List<ChannelItem> filteredChannelItems = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (final Object channel : (List<?>) results.values) {
                    if (channel instanceof ChannelItem) {
                        filteredChannelItems.add((ChannelItem) channel);
                    }
                }
            }

            visibleItems = filteredChannelItems;
            notifyDataSetChanged();
        }
    }

    private class FavoriteSearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence searchTerm) {
            final FilterResults filterResults = new FilterResults();

            if (searchTerm == null) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                final List<ChannelItem> filteredChannelItems = new ArrayList<>();
                final String filterString = searchTerm.toString().toLowerCase(new Locale("tr", "TR"));

                for (final ChannelItem channelItem : allItems) {
                    if (!favorites.contains(channelItem.getCode())) {
                        continue;
                    }

                    final String name = channelItem.getName().toLowerCase(new Locale("tr", "TR"));
                    final String description = channelItem.getDescription().toLowerCase(new Locale("tr", "TR"));

                    if (name.contains(filterString) || description.contains(filterString)) {
                        filteredChannelItems.add(channelItem);
                    }
                }

                filterResults.values = filteredChannelItems;
                filterResults.count = filteredChannelItems.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            final List<ChannelItem> filteredChannelItems = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (final Object channel : (List<?>) results.values) {
                    if (channel instanceof ChannelItem) {
                        filteredChannelItems.add((ChannelItem) channel);
                    }
                }
            }

            visibleItems = filteredChannelItems;
            notifyDataSetChanged();
        }
    }
}
