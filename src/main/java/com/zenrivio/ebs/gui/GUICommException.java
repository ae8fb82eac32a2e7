package com.zenrivio.ebs.gui;

//
// Exception raised when communicating with
// the server failed
//
public class GUICommException extends GUIException
{

    //
    // Constructor
    // Inputs
    // cause: exception that occured (may be null)
    //
    public GUICommException(Exception cause)
    {
        super(cause);
    }


    protected String getExceptionMessage()
    {
        return "A communication error has occured";
    }
}
