package com.zenrivio.ebs.gui;

import org.w3c.dom.Element;

/**
 * A signature made by an X.509 certificate, as flagged by its x509 attribute.
 */
public class EBSX509Signature extends EBSSignature
{
    public EBSX509Signature(Element sigElem)
    {
        super(sigElem);
    }
}
