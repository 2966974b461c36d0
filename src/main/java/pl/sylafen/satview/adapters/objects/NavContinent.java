/*
 * Pairs a continent code with the display name that the continent chooser list shows. The
 * constructor routes both values through the setters.
 */
package pl.sylafen.satview.adapters.objects;

public class NavContinent
{
    /* member variables */
    private String code;
    private String name;

    /* Constructor / Destructor */
    public NavContinent(String code, String name)
    {
        SetCode(code);
        SetName(name);
    }

    /* Access methods */
    public void SetCode(String code)
    {
        this.code = code;
    }

    public String GetCode()
    {
        return this.code;
    }

    public void SetName(String name)
    {
        this.name = name;
    }

    public String GetName()
    {
        return this.name;
    }
}
