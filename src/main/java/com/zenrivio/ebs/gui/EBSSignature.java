/*
 * Holds one signature read from a DOM element's attributes: algorithm, signer ID, status flags,
 * trust depth, and creation and expiry dates. The static create method reads the x509 flag to
 * choose between EBSX509Signature and this class. The constructor then copies each attribute once,
 * and nothing here changes the fields afterwards. The date getters return clones, so the stored
 * dates stay as they were read.
 */
package com.zenrivio.ebs.gui;

import java.util.Date;

import org.w3c.dom.Element;

public class EBSSignature
{
    private static final String ATTR_ALG        = ("alg");
    private static final String ATTR_REVOKED    = ("revoked");
    private static final String ATTR_HAS_UNVERIFIED_REV = ("hasunverifiedrevocation");
    private static final String ATTR_EXPIRED    = ("expired");
    private static final String ATTR_VERIFIED   = ("verified");
    private static final String ATTR_TRIED      = ("tried");
    private static final String ATTR_SIGNER_ID  = ("signer-id");
    private static final String ATTR_TRUST_DEPTH= ("trust-depth");
    private static final String ATTR_CREATION_DATE  = ("creation-time");
    private static final String ATTR_EXPIRATION_DATE= ("expiration-time");
    private static final String ATTR_X509       = ("x509");

    private String _alg;
    private boolean _isRevoked;
    private boolean _hasUnverifiedRevocation;
    private boolean _isExpired;
    private boolean _isVerified;
    private boolean _isTried;
    private int _trustDepth;
    private Date _cdate;
    private Date _edate;
    private String _signerID;

    /**
     * Calling this constructor directly gives the base class even for an X.509 signature; create
     * is the path that checks the x509 flag.
     */
    public EBSSignature(Element sigElem)
    {
        // get attributes
        _alg      = sigElem.getAttribute(ATTR_ALG);
        // DOM returns empty strings for missing attributes, so these two fields are not null.
        _signerID = sigElem.getAttribute(ATTR_SIGNER_ID);

        // get flags
        _isRevoked        = EBSXMLEngine.booleanFromAttribute(sigElem,ATTR_REVOKED);
        _hasUnverifiedRevocation = EBSXMLEngine.booleanFromAttribute(sigElem,ATTR_HAS_UNVERIFIED_REV);
        _isExpired        = EBSXMLEngine.booleanFromAttribute(sigElem,ATTR_EXPIRED);
        _isVerified       = EBSXMLEngine.booleanFromAttribute(sigElem,ATTR_VERIFIED);
        _isTried      = EBSXMLEngine.booleanFromAttribute(sigElem,ATTR_TRIED);
        _trustDepth   = EBSXMLEngine.integerFromAttribute(sigElem,ATTR_TRUST_DEPTH);

        // get dates
        _cdate = EBSXMLEngine.dateFromAttribute(sigElem,ATTR_CREATION_DATE);
        _edate = EBSXMLEngine.dateFromAttribute(sigElem,ATTR_EXPIRATION_DATE);

    }

    public static EBSSignature create(Element sigElem)
    {
        // The x509 flag only selects the class; it is not stored on the instance.
        if (EBSXMLEngine.booleanFromAttribute(sigElem,ATTR_X509))
            return new EBSX509Signature(sigElem);
        else
            return new EBSSignature(sigElem);
    }

    public String getAlg()
    {
        return _alg;
    }

    public boolean isRevoked()
    {
        return _isRevoked;
    }

    public boolean hasUnverifiedRevocation()
    {
        return _hasUnverifiedRevocation;
    }

    public boolean isExpired()
    {
        return _isExpired;
    }

    public boolean isVerified()
    {
        return _isVerified;
    }

    public boolean isTried()
    {
        return _isTried;
    }

    public String getSignerID()
    {
        return _signerID;
    }

    public int getTrustDepth()
    {
        return _trustDepth;
    }

    public Date getCreationDate()
    {
        // Date is mutable, so a copy is returned; a null date is returned as null.
        return (_cdate != null ? (Date)_cdate.clone() : null);
    }

    public Date getExpiryDate()
    {
        return (_edate != null ? (Date)_edate.clone() : null);
    }
}
