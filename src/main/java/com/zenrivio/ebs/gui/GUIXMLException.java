package com.zenrivio.ebs.gui;

// General XML exception wrapper
// that is raised becaused of some general
// problem
//
public class GUIXMLException extends GUIException
{

    //
    // Constructor
    // Inputs
    // cause: exceptin that occured
    //
    public GUIXMLException(Exception cause)
    {
        super(cause);
    }


    //
    // Accessor which return the description
    // of the error
    //
    protected String getExceptionMessage()
    {
        // Same fixed text for every cause. The specific problem stays with the wrapped exception.
        return "An XML-related exception has occured";
    }
}
