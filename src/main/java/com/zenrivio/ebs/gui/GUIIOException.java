package com.zenrivio.ebs.gui;

import java.io.IOException;

//
// Exception raised when reading or writing
// a local file failed
//
public class GUIIOException extends GUIException
{

    //
    // Constructor
    // Inputs
    // cause: exception that occured
    //
    public GUIIOException(IOException cause)
    {
        super(cause);
    }


    protected String getExceptionMessage()
    {
        return "An I/O error has occured";
    }
}
