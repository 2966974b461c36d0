/*
 * Holds one image layer's code, display name and checked flag. The code picks the row's icon
 * drawable, and the flag backs the layer chooser's checkbox, which toggleCheck flips.
 */
package pl.sylafen.satview.adapters.objects;

public class NavImageLayer
{
    /* Member variables */
    private String code;
    private String name;
    private boolean check;

    /* Constructor / Destructor */
    public NavImageLayer(String code, String name, boolean check)
    {
        SetCode(code);
        SetName(name);
        SetChecked(check);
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

    /* Access methods */
    public void SetChecked(boolean check)
    {
        this.check = check;
    }

    public boolean IsChecked()
    {
        return this.check;
    }
}
