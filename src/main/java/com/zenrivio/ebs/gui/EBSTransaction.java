/*
 * Holds one logged operation: operation name, command line, user name, start and end times, and
 * return code. The constructor reads these from attributes of a transaction element. toXML writes
 * them out differently, as a new transaction element with one child element per value, each
 * holding a text node. Its output is therefore not in the shape the constructor reads.
 */
package com.zenrivio.ebs.gui;

import java.text.DateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EBSTransaction
{
    private static final String ATTR_OP      = ("op");
    private static final String ATTR_CMDLINE = ("cmdline");
    private static final String ATTR_USERNAME= ("username");
    private static final String ATTR_START   = ("start");
    private static final String ATTR_END     = ("end");
    private static final String ATTR_RC      = ("rc");

    private static final String ELEM_TRAN    = ("transaction");
    private static final String ELEM_OP      = ("op");
    private static final String ELEM_CMDLINE = ("cmdline");
    private static final String ELEM_USERNAME= ("username");
    private static final String ELEM_START   = ("start");
    private static final String ELEM_END     = ("end");
    private static final String ELEM_RC      = ("rc");

    private Date   _start;
    private Date   _end;
    private String _username;
    private String _op;
    private String _cmdline;
    private int    _rc;

    /**
     * Every value comes from an attribute; a missing string attribute gives an empty string under
     * DOM.
     */
    public EBSTransaction(Element tranElem)
        throws EBSFormatException
    {
        // get attributes
        _op      = tranElem.getAttribute(ATTR_OP);
        _cmdline = tranElem.getAttribute(ATTR_CMDLINE);
        _username= tranElem.getAttribute(ATTR_USERNAME);
        _start   = EBSXMLEngine.dateFromAttribute(tranElem,ATTR_START);
        _end     = EBSXMLEngine.dateFromAttribute(tranElem,ATTR_END);
        _rc      = EBSXMLEngine.integerFromAttribute(tranElem,ATTR_RC);
    }

    public Element toXML(Document doc)
    {
        // these elements must be specified:
        Element transaction = doc.createElement (ELEM_TRAN);
        Element op          = doc.createElement (ELEM_OP);
        Element cmdline     = doc.createElement (ELEM_CMDLINE);
        Element username    = doc.createElement (ELEM_USERNAME);
        Element start       = doc.createElement (ELEM_START);
        Element end         = doc.createElement (ELEM_END);
        Element rc          = doc.createElement (ELEM_RC);

        // One formatter serves both dates, so start and end are rendered alike.
        DateFormat dateFormat = new EBSDateFormat(EBSDateFormat.FORMAT_DATE_TIME_MS);

        op.appendChild(doc.createTextNode (_op));
        cmdline.appendChild(doc.createTextNode (_cmdline));
        username.appendChild(doc.createTextNode (_username));
        // The return code is written as its decimal string, so -1 becomes the text -1.
        rc.appendChild(doc.createTextNode (Integer.toString(_rc)));
        start.appendChild(doc.createTextNode (dateFormat.format(_start)));
        end.appendChild(doc.createTextNode (dateFormat.format(_end)));

        // Children are appended in the fixed order op, cmdline, username, start, end, rc.
        transaction.appendChild(op);
        transaction.appendChild(cmdline);
        transaction.appendChild(username);
        transaction.appendChild(start);
        transaction.appendChild(end);
        transaction.appendChild(rc);
        return transaction;
    }

    public Date getStart()
    {
        // Returns a copy because Date is mutable; the start date must be non-null here.
        return (Date)_start.clone();
    }

    public Date getEnd()
    {
        return (Date)_end.clone();
    }

    public String getOp()
    {
        return _op;
    }

    public String getCmdline()
    {
        return _cmdline;
    }

    public int getRc()
    {
        return _rc;
    }

    public String getUsername()
    {
        return _username;
    }


}
