/*
 * Shows regions as single-line rows, putting each NavRegion's name into the nav_region layout.
 * Recycled row views are reused through a holder kept in the view tag.
 */
package pl.sylafen.satview.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pl.sylafen.satview.R;
import pl.sylafen.satview.adapters.objects.NavRegion;

public class Nav_RegionChooser_ArrayAdapter extends ArrayAdapter<NavRegion>
{
    /* Constructor */
    public Nav_RegionChooser_ArrayAdapter(Context context)
    {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        NavRegion item;
        ViewHolder holder;
        View view = convertView;

        item = getItem(position);

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.nav_region, parent, false);

            // The tag is checked first; a holder with the region TextView is built and attached
            // only when none is present.
            holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = view.findViewById(R.id.region);
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // Only the name is displayed; the region's code does not take part in drawing.
        holder.title.setText(item.GetName());

        return view;
    }

    private class ViewHolder
    {
        public TextView title;
    }
}
