/*
 * Base IOException for the communication layer; wrapping another exception keeps only its message.
 */
package com.zenrivio.ebs.gui.comm;

import java.io.IOException;

public class EBSCommException extends IOException {
    public EBSCommException() {
    }

    public EBSCommException(Exception e) {
        this(e.getMessage());
    }

    public EBSCommException(String msg) {
        super(msg);
    }
}
