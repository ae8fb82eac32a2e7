package com.zenrivio.ebs.gui;

//
// Base class of the checked exceptions raised by the GUI.
// The message combines the subclass's text with the
// cause's message, as EBSException does.
//
public abstract class GUIException extends Exception
{

    //
    // Constructor
    // Inputs
    // cause: exception that occured (may be null)
    //
    public GUIException(Throwable cause)
    {
        super(cause);
    }


    //
    // The subclass's text comes first on its own line,
    // followed by the cause's message. Either part is
    // left out when it is null.
    //
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();

        String errorText = getExceptionMessage();
        Throwable cause  = getCause();

        if (errorText != null)
            sb.append(errorText + "\n");

        if (cause != null)
            sb.append(cause.getMessage());

        return sb.toString();
    }


    //
    // Accessor which return the description
    // of the error
    //
    protected abstract String getExceptionMessage();
}
