/*
 * Backs a RecyclerView of channel cards that can be filtered and dragged into a new order. The
 * constructor takes one list as both the shown rows (items) and the full set (allItems). A
 * filter's publishResults later replaces items with a fresh list built from allItems. onItemMove
 * reorders items, allItems and Main.favoriteNos together and saves the favorites order to
 * preferences. The list given to setFavorites decides both the heart icon drawn in
 * onBindViewHolder and which rows FavoriteFilter keeps, and row clicks go to the listener from
 * setListener.
 */
package app.listing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

@SuppressWarnings({"rawtypes", "unchecked", "Convert2Lambda", "WeakerAccess", "CharsetObjectCanBeUsed"})
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> implements ChannelTouchCallback.ItemMoveCallback  {
    private LayoutInflater inflater;
    private ItemClickListener listener;
    private SharedPreferences prefs;
    private DisplayImageOptions imageOptions;
    private Filter filter;
    private int layoutRes;
    // Rows being shown; getItemCount, onBindViewHolder and clicks all index into it.
    private List<ChannelItem> items;
    private TextView emptyView = null;
    // Source for both filters; after filtering it can hold rows that items lacks.
    private List<ChannelItem> allItems;
    private boolean whiteIcons;
    // Channel codes of the favorites; the default empty list marks no row until setFavorites is
    // called.
    private List<String> favorites = new ArrayList<>();

    public CardAdapter(Activity activity, List<ChannelItem> items, boolean whiteIcons) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // Logos go to the memory cache only and are never written to disk.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.considerExifParams(false);

        imageOptions = builder.build();
        inflater = LayoutInflater.from(activity);
        this.items = items;
        this.allItems = items;
        layoutRes = R.layout.medialistcardviewrow;
        this.whiteIcons = whiteIcons;

        // Same preferences file that onItemMove writes the Favorites key into.
        prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Both rows are read before any swap, since the swaps change what these positions hold.
        ChannelItem moved = items.get(fromPosition);
        ChannelItem target = items.get(toPosition);

        // The same move in a copy of the full list, so later filtering starts from the new order
        // and still holds the rows that the filter hides.
        allItems = new ArrayList<>(allItems);
        // The copy matters because the constructor leaves items and allItems as one list; moving
        // in place would shift items too, and the swaps below would then move the row a second
        // time.
        move(allItems, moved, target);

        // Adjacent swaps carry the row one step at a time. For example, from 1 to 4 swaps 1-2, 2-3
        // and 3-4, so the rows at 2 to 4 each move back one index and the dragged row lands at 4.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        // Store the new favorites order. Favorites that are not shown keep their places.
        move(Main.favoriteNos, moved.getCode(), target.getCode());
        // Saved as a JSON array string under the Favorites key; apply writes in the background, so
        // nothing here waits for the disk.
        JSONArray jsonArray = new JSONArray(Main.favoriteNos);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites", jsonArray.toString());
        editor.apply();

        notifyItemMoved(fromPosition, toPosition);
    }

    // Puts item where target stands, as the adjacent swaps do in items; nothing moves unless both
    // are in the list.
    private static <T> void move(List<T> list, T item, T target) {
        // indexOf compares with equals, so codes match by text and ChannelItem rows by identity;
        // with duplicates only the first is found.
        int from = list.indexOf(item);
        int to = list.indexOf(target);
        if (from >= 0 && to >= 0) {
            // Example with [A, B, C, D]: moving B onto D removes index 1 and inserts at 3, giving
            // [A, C, D, B]; moving D onto B inserts at 1, giving [A, D, B, C]. Both match what the
            // swaps do.
            list.remove(from);
            list.add(to, item);
        }
    }

    // The view is shown when a filter publishes no rows and hidden otherwise; with none set,
    // nothing is toggled.
    public void setEmptyView(TextView view) {
        emptyView = view;
    }

    // Only one listener is kept; with null, row clicks do nothing.
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // Dragging leaves the row's look unchanged, as does release in onRowClear.
    @Override
    public void onRowSelected(CardViewHolder holder) {

    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        try {
            final ChannelItem channelItem = items.get(position);

            // The heart is filled when the row's code is in favorites and outlined otherwise, in
            // white or red as chosen at construction.
            if (this.whiteIcons) {
                if (favorites.contains(channelItem.getCode())) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                }
            } else {
                if (favorites.contains(channelItem.getCode())) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_red_24dp);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_red_24dp);
                }
            }

            // The launcher icon goes in first because holders are reused; without it a reused row
            // would keep the previous channel's logo while loading, or for good when the URL is
            // empty.
            holder.logo.setImageResource(R.drawable.ic_launcher);
            holder.logo.setTag(R.drawable.ic_launcher);

            // An empty URL skips loading. A null one throws here, and the catch ends binding for
            // the row, so its number and name keep their old text.
            if (!channelItem.getLogoUrl().equals("")) {
                ImageLoader.getInstance().displayImage(channelItem.getLogoUrl(), holder.logo, imageOptions);
            }

            holder.numberText.setText(channelItem.getCode());
            holder.nameText.setText(channelItem.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps the given list itself. Rows show the new hearts only on their next bind, and
    // FavoriteFilter reads the list on its next run.
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(layoutRes, parent, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onRowClear(CardViewHolder holder) {

    }

    // Changes only what the filters draw from; the shown rows stay until a filter publishes.
    public void setAllItems(List<ChannelItem> items) {
        this.allItems = items;
    }

    // Built once and cached in the field that getSearchFilter also fills, so whichever of the two
    // runs first decides the filter both return.
    public Filter getFavoriteFilter() {
        if (filter == null) {
            filter = new FavoriteFilter();
        }
        return filter;
    }

    public Filter getSearchFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    // Only holders inflated after this call use the second layout; holders already made keep the
    // first.
    void useSecondLayout() {
        layoutRes = R.layout.medialistcardviewrow2;
    }

    public interface ItemClickListener {
        void onItemClick(ChannelItem channelItem);
    }

    private class SearchFilter extends Filter {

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

            items = filteredChannelItems;

            // Example: a term matching nothing gives an empty list, so the empty view shows over a
            // list with no rows.
            if (emptyView != null) {
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            CardAdapter.this.notifyDataSetChanged();
        }
    }

    // Looks up its views once per inflated row, and the whole row is the click target.
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView favoriteButton;
        ImageView logo;
        ImageView menuButton;

        TextView numberText;
        TextView nameText;

        CardViewHolder(View itemView) {
            super(itemView);

            favoriteButton = itemView.findViewById(R.id.FavoriteButton);
            logo = itemView.findViewById(R.id.MediaLogo);
            menuButton = itemView.findViewById(R.id.MediaMenu);
            numberText = itemView.findViewById(R.id.MediaNo);
            nameText = itemView.findViewById(R.id.MediaName);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or its place is not yet known, so the
            // click is dropped instead of indexing items with -1.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(items.get(getAdapterPosition()));
            }
        }
    }

    private class FavoriteFilter extends Filter {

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
            List<ChannelItem> filteredChannelItems = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (final Object channel : (List<?>) results.values) {
                    if (channel instanceof ChannelItem) {
                        filteredChannelItems.add((ChannelItem) channel);
                    }
                }
            }

            items = filteredChannelItems;

            if (emptyView != null) {
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            notifyDataSetChanged();
        }
    }
}
