/*
 * Shows image types as rows with a name and an icon, backed by NavImageType items. Each icon comes
 * from a drawable named "imagetype_" plus the item's code, looked up by name in the app package,
 * with R.drawable.empty as the fallback. Recycled row views keep their widget lookups in a holder
 * stored in the view tag.
 */
package pl.sylafen.satview.adapters;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import pl.sylafen.satview.R;
import pl.sylafen.satview.adapters.objects.NavImageType;

public class Nav_ImageTypeChooser_ArrayAdapter extends ArrayAdapter<NavImageType>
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
    }

    /* Constructor */
    public Nav_ImageTypeChooser_ArrayAdapter(Context context, Application app)
    {
        super(context, 0);

        /* get reference to system class */
        mApp = app;
        mContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        NavImageType item;
        ViewHolder holder;
        View view = convertView;

        item = getItem(position);

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.nav_imagetype, parent, false);

            holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = view.findViewById(R.id.title);
                holder.icon = view.findViewById(R.id.icon);
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder)view.getTag();
        }

        holder.title.setText(item.GetName());
        // For example, code "abc" loads the drawable imagetype_abc; an unknown name shows the
        // empty drawable instead of no image.
        holder.icon.setImageDrawable(getDrawableResourceByName("imagetype_" + item.GetCode()));

        return view;
    }

    /* Get Drawable resource */
    private Drawable getDrawableResourceByName(String name)
    {
        int resID = 0;
        Drawable rslt;

        String nameSpace = mApp.getPackageName();

        // getIdentifier returns 0 when the name is unknown, so 0 is swapped for the empty drawable
        // before ContextCompat loads it.
        resID = mApp.getResources().getIdentifier(name,"drawable", nameSpace);

        if (resID == 0) {
            resID = R.drawable.empty;
        }

        rslt = ContextCompat.getDrawable(mContext, resID);

        return rslt;
    }
}
