/*
 * Exception type for the protocol EOF case, an EBSCommException with an optional message.
 */
package com.zenrivio.ebs.gui.comm;

/** Protocol EOF exception. */
public final class EBSCommProtocolEOFException extends EBSCommException {
    public EBSCommProtocolEOFException()
    { super(); }
    public EBSCommProtocolEOFException(String s)
    { super(s); }
}
