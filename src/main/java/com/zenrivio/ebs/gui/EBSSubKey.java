/*
 * Holds one subkey built by EBSKey from one child of a key's subkeys list. It keeps the ID,
 * creation and expiry dates, size, and the expired and revoked flags. Every field is set once in
 * the constructor, and the date getters return copies so the stored dates cannot be changed.
 */
package com.zenrivio.ebs.gui;

import java.util.Date;

import org.w3c.dom.Element;

public class EBSSubKey
{
    private static final String ATTR_ID             = "id";
    private static final String ATTR_CREATION_DATE  = "creation-time";
    private static final String ATTR_EXPIRATION_DATE= "expiration-time";
    private static final String ATTR_SIZE           = "size";
    private static final String ATTR_EXPIRED        = "expired";
    private static final String ATTR_REVOKED        = "revoked";
    private static final String ATTR_HAS_UNVERIFIED_REV = ("hasunverifiedrevocation");

    private String _id;
    private Date _cdate;
    private Date _edate;
    private int _size;
    private boolean _isExpired;
    private boolean _isRevoked;
    private boolean _hasUnverifiedRevocation;

    public EBSSubKey(Element subElem)
    {
        // DOM returns an empty string for a missing id attribute, so the ID is not null.
        _id  = subElem.getAttribute(ATTR_ID);

        _cdate = EBSXMLEngine.dateFromAttribute(subElem,ATTR_CREATION_DATE);
        _edate = EBSXMLEngine.dateFromAttribute(subElem,ATTR_EXPIRATION_DATE);

        _size = EBSXMLEngine.integerFromAttribute(subElem,ATTR_SIZE);
        // The expired flag is taken as stored in the element and is not recomputed from the expiry
        // date.
        _isExpired = EBSXMLEngine.booleanFromAttribute(subElem,ATTR_EXPIRED);
        _isRevoked = EBSXMLEngine.booleanFromAttribute(subElem,ATTR_REVOKED);
        _hasUnverifiedRevocation = EBSXMLEngine.booleanFromAttribute(subElem,ATTR_HAS_UNVERIFIED_REV);
    }

    public String getID()
    {
        return _id;
    }

    public Date getCreationDate()
    {
        // Cloned because Date is mutable; a null date is returned as null.
        return (_cdate != null ? (Date)_cdate.clone() : null);
    }

    public Date getExpiryDate()
    {
        return (_edate != null ? (Date)_edate.clone() : null);
    }

    public int getSize()
    {
        return _size;
    }

    public boolean isExpired()
    {
        return _isExpired;
    }

    public boolean isRevoked()
    {
        return _isRevoked;
    }

    public boolean hasUnverifiedRevocation()
    {
        return _hasUnverifiedRevocation;
    }


}
