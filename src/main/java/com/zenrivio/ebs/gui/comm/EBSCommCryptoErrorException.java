/*
 * Signals a cryptographic failure as an EBSCommException, and so also as an IOException.
 */
package com.zenrivio.ebs.gui.comm;

public final class EBSCommCryptoErrorException extends EBSCommException {
    public EBSCommCryptoErrorException() {
    }

    public EBSCommCryptoErrorException(String msg) {
        super(msg);
    }
}
