package com.zenrivio.ebs.gui.comm;

/**
   Protocol error. We don't have this key.
*/
public final class EBSCommProtocolUnknownKeyException extends EBSCommException {
    /**
     * The handshakes throw this when the peer names a key id that the key store lacks.
     */
    public EBSCommProtocolUnknownKeyException()
    { super(); }
    public EBSCommProtocolUnknownKeyException(String s)
    { super(s); }
}
