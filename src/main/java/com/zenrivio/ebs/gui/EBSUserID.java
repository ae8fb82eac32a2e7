package com.zenrivio.ebs.gui;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * One user ID read from a <userids> child: its name, whether it is the primary one, and the
 * signatures on it, which are its child elements.
 */
public class EBSUserID
{
    private static final String ATTR_NAME    = "name";
    private static final String ATTR_PRIMARY = "primary";

    private String _name;
    private boolean _isPrimary;
    private Vector _sigs;

    public EBSUserID(Element uidElem)
    {
        _name = uidElem.getAttribute(ATTR_NAME);
        _isPrimary = EBSXMLEngine.booleanFromAttribute(uidElem, ATTR_PRIMARY);

        _sigs = new Vector();
        Element sigElem = (Element)uidElem.getFirstChild();
        while (sigElem != null)
        {
            _sigs.add(EBSSignature.create(sigElem));
            sigElem = (Element)sigElem.getNextSibling();
        }
    }

    public String getName()
    {
        return _name;
    }

    public boolean isPrimary()
    {
        return _isPrimary;
    }

    public Vector getSigs()
    {
        return _sigs;
    }

    public String toString()
    {
        return _name;
    }
}
