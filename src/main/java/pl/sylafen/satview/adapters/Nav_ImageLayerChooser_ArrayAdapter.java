/*
 * Shows image layers as rows with an icon, a name and a checkbox, backed by NavImageLayer items.
 * The icon is found when the row is drawn, from a drawable named "imagelayer_" plus the layer
 * code, and falls back to R.drawable.empty when no such drawable exists. toggleCheck flips an
 * item's checked flag and asks the list to redraw, so the checkbox always follows the model.
 */
package pl.sylafen.satview.adapters;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import pl.sylafen.satview.R;
import pl.sylafen.satview.adapters.objects.NavImageLayer;

public class Nav_ImageLayerChooser_ArrayAdapter extends ArrayAdapter<NavImageLayer>
{
    /**
     * Used to resolve drawable ids by name within the app's own package.
     */
    private Application mApp;
    private Context mContext;

    private class ViewHolder
    {
        public TextView title;
        public ImageView icon;
        public CheckBox check;
    }

    /* Constructor */
    public Nav_ImageLayerChooser_ArrayAdapter(Context context, Application app)
    {
        super(context, 0);

        /* get reference to system class */
        mApp = app;
        mContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        NavImageLayer item;
        View view = convertView;

        item = getItem(position);

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.nav_imagelayer, parent, false);

            holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.icon);
                holder.title = view.findViewById(R.id.title);
                holder.check = view.findViewById(R.id.check);
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder)view.getTag();
        }

        holder.title.setText(item.GetName());
        // For example, a layer with code "abc" loads the drawable imagelayer_abc, or the empty
        // drawable if that name is not found.
        holder.icon.setImageDrawable(getDrawableResourceByName("imagelayer_" + item.GetCode()));
        // The checkbox is set from the model on every call, so a recycled row never keeps the
        // previous row's check state.
        holder.check.setChecked(item.IsChecked());

        return view;
    }

    public void toggleCheck(int position) {
        NavImageLayer item;

        item = getItem(position);
        // The flag lives on the item, not on the view; notifyDataSetChanged makes the list call
        // getView again, which copies the flag into the checkbox.
        item.SetChecked(!item.IsChecked());
        notifyDataSetChanged();
    }

    /* Get Drawable resource */
    private Drawable getDrawableResourceByName(String name)
    {
        int resID = 0;
        Drawable rslt;

        String nameSpace = mApp.getPackageName();

        // getIdentifier returns 0 when no drawable of that name exists in the package; that case
        // is replaced by the empty drawable below.
        resID = mApp.getResources().getIdentifier(name,"drawable", nameSpace);

        if (resID == 0) {
            resID = R.drawable.empty;
        }

        rslt = ContextCompat.getDrawable(mContext, resID);

        return rslt;
    }

}
