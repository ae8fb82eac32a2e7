package com.zenrivio.ebs.gui;

import org.w3c.dom.Document;

//
// Exception raised when the server answered a command
// with a completion code that reports a failure
//
public class GUIRequestFailedException extends GUIException
{
    // the command that was sent
    protected Document _command;
    // the server's reply
    protected Document _reply;
    // the text of the reply's error element
    protected String _error;

    //
    // Constructor
    // Inputs
    // command: the command document sent to the server
    // reply: the reply document received
    //
    public GUIRequestFailedException(Document command, Document reply)
    {
        super(null);
        _command = command;
        _reply = reply;
        _error = EBSXMLEngine.getReplyError(reply);
    }


    //
    // Names the command and gives the server's error text
    //
    protected String getExceptionMessage()
    {
        String type = _command.getDocumentElement().getAttribute("type");
        return "The server could not process the command '" + type + "' (code " +
            EBSXMLEngine.getReplyCompletionCode(_reply) + "):\n" + _error;
    }
}
