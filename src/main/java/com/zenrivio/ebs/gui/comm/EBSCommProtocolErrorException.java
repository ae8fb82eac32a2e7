package com.zenrivio.ebs.gui.comm;

/**
   Protocol error. Something's wrong with the way the protocol
   operates.
*/
public final class EBSCommProtocolErrorException extends EBSCommException {
    public EBSCommProtocolErrorException(Exception e)
    { super(e); }

    public EBSCommProtocolErrorException()
    { super(); }
    public EBSCommProtocolErrorException(String s)
    { super(s); }

    /**
     * Every message gets this prefix line, whichever constructor built the exception.
     */
    public String getMessage ()
    { return "Handshake error\n" + super.getMessage (); }
}
