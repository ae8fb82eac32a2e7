package com.zenrivio.ebs.gui;

//
// Exception raised when invalid state of
// the view's widgets are retrieved
//
public class GUIViewException extends GUIException
{

    //
    // Constructor
    //
    public GUIViewException(GUIException cause)
    {
        super(cause);
    }


    //
    // message of the error; none is given
    //
    protected String getExceptionMessage()
    {
        // Supplies no text of its own. The wrapped GUIException carries the detail.
        return null;
    }

}
