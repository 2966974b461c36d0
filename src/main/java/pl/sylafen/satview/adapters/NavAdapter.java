/*
 * Feeds a navigation drawer list with header rows and tappable button rows, each held as a
 * NavItem. Callers append rows in display order with addHeader and addButton. The list widget then
 * asks getItemViewType and isEnabled for each position. getView inflates a layout chosen by the
 * row's type and keeps its widgets in a holder stored as the view tag, so recycled views skip the
 * lookups. Because the type code is also the view type, a recycled view is handed back only for a
 * row of the same type.
 */
package pl.sylafen.satview.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.sylafen.satview.R;
import pl.sylafen.satview.adapters.objects.NavItem;

public class NavAdapter extends ArrayAdapter<NavItem>
{
    private static final String LOG_TAG = "NAV_ADAPTER";

    public NavAdapter(Context context)
    {
        // Resource id 0 is passed because getView below inflates its own layouts instead of using
        // the base adapter's default row.
        super(context, 0);
    }

    public void addHeader(String title)
    {
        // Headers have an empty name and value and an icon of -1; the icon is never drawn, because
        // a header's holder has no icon view.
        NavItem item = new NavItem(title, "", "", -1, NavItem.NAVITEM_TYPE_HEADER);
        add(item);
    }

    public void addButton(final String title, final String name, final String value, final int icon)
    {
        NavItem item = new NavItem(title, name, value, icon, NavItem.NAVITEM_TYPE_BUTTON);
        add(item);
    }

    @Override
    public int getViewTypeCount() {
        // The list widget requires every value from getItemViewType to be below this count.
        // NavItem's type codes run from 0 to 2, so 5 covers them all.
        return 5;
    }

    @Override
    public int getItemViewType(int position)
    {
        NavItem item = getItem(position);

        // Passing the raw type code through means a header view is never reused as convertView for
        // a button row, or the other way round.
        return (item.getType());
    }

    @Override
    public boolean isEnabled(int position)
    {
        NavItem item = getItem(position);

        // Only button rows respond to taps; header and text rows are drawn but cannot be selected.
        if (item.getType() == NavItem.NAVITEM_TYPE_BUTTON) {
            return true;
        }

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        class Holder
        {
            String name;

            ImageView icon;
            TextView title;
        }

        final NavItem item;
        View view = convertView;
        Holder holder = new Holder();
        int layout = 0;
        int type = 0;


        item = getItem(position);
        if (item != null) {
            type = item.getType();
            holder.name = item.getName();
        }

        if (view == null) {
            switch (type) {
                case NavItem.NAVITEM_TYPE_TEXT:
                    break;

                case NavItem.NAVITEM_TYPE_HEADER:
                    layout = R.layout.drawer_header;
                    break;

                case NavItem.NAVITEM_TYPE_BUTTON:
                    layout = R.layout.drawer_button;
                    break;
            }

            try {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(layout, parent, false);

                // Header and text rows have only a title, while button rows also have an icon.
                // Holder fields left null tell the code below which widgets to fill.
                switch (type) {
                    case NavItem.NAVITEM_TYPE_TEXT:
                    case NavItem.NAVITEM_TYPE_HEADER:
                        holder.title = view.findViewById(R.id.drawer_item_title);
                        break;

                    case NavItem.NAVITEM_TYPE_BUTTON:
                        holder.icon = view.findViewById(R.id.drawer_item_icon);
                        holder.title = view.findViewById(R.id.drawer_item_title);
                        break;
                }
                // Storing the holder on the view lets the else branch reuse these lookups when
                // this view comes back as convertView.
                view.setTag(holder);
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "Layout Widget Not Found: " + ex.getMessage());
            }
        } else {
            // A recycled view always comes from a row of the same view type, so its cached holder
            // matches this row's layout.
            holder = (Holder)view.getTag();
        }

        // The null checks skip widgets the row's layout lacks, such as the icon on a header row.
        if (holder.title != null) {
            holder.title.setText(item.getTitle());
        }

        if (holder.icon != null) {
            holder.icon.setImageResource(item.getIcon());
        }

        return view;
    }
}
