package com.zenrivio.ebs.gui.comm;

/**
   Error reported by the remote side.
*/
public final class EBSCommRemoteErrorException extends EBSCommException {
    /**
     * Both constructors pass straight through to EBSCommException.
     */
    public EBSCommRemoteErrorException()
    { super(); }
    public EBSCommRemoteErrorException(String s)
    { super(s); }
}
