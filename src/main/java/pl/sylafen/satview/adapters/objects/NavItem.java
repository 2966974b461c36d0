/*
 * Describes one navigation drawer row: a title, a name, a value, an icon resource id and a type
 * code. All fields are set once in the constructor.
 */
package pl.sylafen.satview.adapters.objects;

public class NavItem
{
    /**
     * NavAdapter uses these codes directly as view types, so they must stay below its view type
     * count of 5. Only BUTTON rows are enabled for taps.
     */
    public static final int NAVITEM_TYPE_TEXT       = 0x00;
    public static final int NAVITEM_TYPE_HEADER     = 0x01;
    public static final int NAVITEM_TYPE_BUTTON     = 0x02;

    private String mTitle;
    private String mName;
    private String mValue;
    private int mIcon;
    private int mType;

    public NavItem(String title, String name, String value, int icon, int type)
    {
        mTitle = title;
        mName = name;
        mValue = value;
        mIcon = icon;
        mType = type;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getName()
    {
        return mName;
    }

    public String getValue()
    {
        return mValue;
    }

    public int getIcon()
    {
        return mIcon;
    }

    public int getType()
    {
        return mType;
    }
}
