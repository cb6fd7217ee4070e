package app.listing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvimex.canlitv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the Categories tab. Each row shows the category name, its number in
 * R.id.CategoryNo and an eye whose onClick (Main.VisibilityButton) hides or shows the category.
 * The lists are kept by reference, so changes show after a data-set change notification.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private LayoutInflater inflater;
    private List<CategoryItem> items;
    private TextView emptyView = null;
    private boolean whiteIcons;
    private List<String> favorites = new ArrayList<>();
    // Numbers of the hidden categories. A row's eye is drawn shut when its number is in this list.
    private List<String> hiddenItems = new ArrayList<>();

    public CategoryAdapter(Activity activity, List<CategoryItem> items, boolean whiteIcons) {
        inflater = LayoutInflater.from(activity);
        this.items = items;
        this.whiteIcons = whiteIcons;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // The empty view is visible only while there are no categories, checked now and on every
    // data-set change.
    public void setEmptyView(TextView view) {
        emptyView = view;
        emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    public void setHiddenItems(List<String> hiddenItems) {
        this.hiddenItems = hiddenItems;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.categorylistlistviewrow, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final CategoryItem categoryItem = items.get(position);
        final boolean hidden = hiddenItems.contains(categoryItem.getCategoryId());

        holder.numberText.setText(categoryItem.getCategoryId());
        holder.nameText.setText(categoryItem.getName());
        if (this.whiteIcons) {
            holder.visibilityButton.setImageResource(hidden ? R.drawable.ic_visibility_off_white_24dp : R.drawable.ic_visibility_white_24dp);
        } else {
            holder.visibilityButton.setImageResource(hidden ? R.drawable.ic_visibility_off_black_24dp : R.drawable.ic_visibility_black_24dp);
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView visibilityButton;

        TextView numberText;
        TextView nameText;

        CategoryViewHolder(View itemView) {
            super(itemView);

            visibilityButton = itemView.findViewById(R.id.VisibilityButton);
            numberText = itemView.findViewById(R.id.CategoryNo);
            nameText = itemView.findViewById(R.id.CategoryName);
        }
    }
}
