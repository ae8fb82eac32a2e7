package com.zenrivio.ebs.gui;

//
// Exception raised when the connection to the server
// broke off in the middle of a message
//
public class GUICommBrokenException extends GUICommException
{
    // expected and received lengths, -1 when unknown
    private int _expected;
    private int _received;

    //
    // Constructor: the server sent an empty message
    //
    public GUICommBrokenException()
    {
        this(-1, -1);
    }


    //
    // Constructor
    // Inputs
    // expected: announced length of the message
    // received: number of bytes received
    //
    public GUICommBrokenException(int expected, int received)
    {
        super(null);
        _expected = expected;
        _received = received;
    }


    protected String getExceptionMessage()
    {
        if (_expected < 0)
            return "The connection to the server is broken";
        return "The connection to the server is broken: expected " + _expected +
            " bytes, received " + _received;
    }
}
