package com.zenrivio.ebs.gui;

//
// Exception raised when the server
// reports no transaction log
//
public class GUILogUndefinedException extends GUIException
{

    //
    // Constructor
    //
    public GUILogUndefinedException()
    {
        super(null);
    }


    protected String getExceptionMessage()
    {
        return "The server has no transaction log";
    }
}
