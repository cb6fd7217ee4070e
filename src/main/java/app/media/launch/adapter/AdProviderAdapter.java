/*
 * Binds AdProviderItem objects to the platform's simple_list_item_1 row, whose view is a single
 * TextView.
 */
package app.media.launch.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Lists the consent form's ad providers by name
public class AdProviderAdapter extends ArrayAdapter<AdProviderItem> {

    public AdProviderAdapter(Activity activity, List<AdProviderItem> providers) {
        super(activity, android.R.layout.simple_list_item_1, providers);
    }

    /**
     * The superclass inflates or reuses the row, and then its text is replaced with the name
     * instead of the item's toString().
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
