package com.zenrivio.ebs.gui;

//
// Exception which tells the user that an unknown
// error has occured in the system.
// The nested exception will be raised by using
// getCause.  The toString() message will
// indicate what error has occured
//
public class GUIUnknownError extends Error
{
    // message describing the error
    // that has occured, that doesn't
    // rely on the nested exception
    private String _msg;


    //
    // Constructor
    // Inputs
    // msg: message describing error
    // cause: exception which caused the error
    //
    public GUIUnknownError(String msg, Throwable cause)
    {
        // The text comes only from the getMessage override below. A null cause is allowed.
        super(cause);
        _msg = msg;
    }


    //
    // Constructor
    // Inputs:
    // cause : exception which resulted in this error
    //
    public GUIUnknownError(Throwable cause)
    {
        this(null, cause);
    }


    //
    // Constructor
    // Inputs:
    // msg: message describing error
    //
    public GUIUnknownError(String msg)
    {
        this(msg, null);
    }



    //
    // Constructor which contains only the
    // base error, without message or cause
    //
    public GUIUnknownError()
    {
        this(null,null);
    }



    //
    // Accessor which returns the message
    // associated with the exception
    //
    public String getMessage()
    {
        // With no message the text ends in null, e.g. "An unknown error has occured: null".
        return "An unknown error has occured: " + _msg;
    }
}
