package com.zenrivio.ebs.gui;

//
// Exception raised when data received from the server,
// or given to it, does not have the expected format
//
public class GUIFormatException extends GUIException
{
    // description of the problem (may be null)
    private String _text;

    //
    // Constructor
    // Inputs
    // text: description of the problem
    //
    public GUIFormatException(String text)
    {
        super(null);
        _text = text;
    }


    //
    // Constructor
    // Inputs
    // cause: exception that occured
    //
    public GUIFormatException(Exception cause)
    {
        super(cause);
    }


    protected String getExceptionMessage()
    {
        if (_text != null)
            return "Unexpected data format: " + _text;
        return "Unexpected data format";
    }
}
