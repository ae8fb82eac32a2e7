package com.zenrivio.ebs.gui;

//
// Exception raised when the server refused
// to authenticate the user
//
public class GUIAuthException extends GUIException
{
    private String _username;
    private String _error;

    //
    // Constructor
    // Inputs
    // username: the user name that was refused
    // error: the server's error text
    //
    public GUIAuthException(String username, String error)
    {
        super(null);
        _username = username;
        _error = error;
    }


    protected String getExceptionMessage()
    {
        return "The server refused to authenticate the user '" + _username + "':\n" + _error;
    }
}
