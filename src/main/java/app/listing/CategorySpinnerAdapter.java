/*
 * Feeds a spinner from a list of CategoryItem. getView inflates a row only when no recycled view
 * is passed in, then fills just its name text, and getItem returns the CategoryItem itself so
 * callers can read the chosen category straight from the spinner.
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
 * Spinner adapter showing the category name only. It keeps the given list by reference.
 */
public class CategorySpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CategoryItem> items;

    public CategorySpinnerAdapter(Activity activity, List<CategoryItem> items) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused as they are; since no holder is kept, the name view is looked
        // up on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.categorylistspinnerrow, viewGroup, false);
        }

        final CategoryItem categoryItem = items.get(i);
        if (categoryItem != null) {
            ((TextView) view.findViewById(R.id.CategoryName)).setText(categoryItem.getName());
        }

        return view;
    }
}
