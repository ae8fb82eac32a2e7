/*
 * Holds one key read from a DOM key element. The static factory picks the RSA subclass or this
 * class by the algorithm attribute. The constructor copies the scalar attributes, then walks four
 * child lists (user IDs, subkeys, revokers, ADKs) into vectors. Nothing in the class changes the
 * fields after construction, and the getters return clones of the stored vectors and dates.
 * Equality and hashing use the long ID, while sorting uses the short ID, so containers and
 * comparators identify keys differently.
 */
package com.zenrivio.ebs.gui;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Element;

public class EBSKey implements Comparable
{
    // Algorithm strings (PGP semantics), must match "alg" attribute strings for pgpk; legacy and v4 RSA done in subclass
    static final String kPGPPublicKeyAlgorithm_RSA = "RSA";
    static final String kPGPPublicKeyAlgorithm_DSA = "DSS";

    // attributes of <key> tag
    private static final String ATTR_ALGORITHM      = "alg";
    private static final String ATTR_ID             = "id";
    private static final String ATTR_ID_LONG        = "idfull";
    private static final String ATTR_SIZE           = "size";
    private static final String ATTR_TRUST          = "trust";
    private static final String ATTR_VALIDITY       = "validity";
    private static final String ATTR_CIPHER         = "cipher";
    private static final String ATTR_SHARED         = "secretshared";
    private static final String ATTR_SECRET         = "secret";
    private static final String ATTR_DISABLED       = "disabled";
    private static final String ATTR_REVOKED        = "revoked";
    private static final String ATTR_EXPIRED        = "expired";
    private static final String ATTR_HASUNVERREV    = "hasunverifiedrevocation";
    private static final String ATTR_TOKEN          = "token";
    private static final String ATTR_REVOCABLE      = "revocable";
    private static final String ATTR_FINGERPRINT    = "fingerprint";
    private static final String ATTR_HASPHOTOID     = "hasphotoid";
    private static final String ATTR_CREATION_DATE  = "creation-time";
    private static final String ATTR_EXPIRATION_DATE= "expiration-time";

    private static final String ELEM_USERIDS        = "userids";
    private static final String ELEM_SUBKEYS        = "subkeys";
    private static final String ELEM_REVOKERS       = "revokers";
    private static final String ELEM_ADKS           = "adks";

    private static final String ATTR_REVOKER_ID     = "id";
    private static final String ATTR_ADK_ID         = "id";

    /**
     * Labels returned by getTypeString, chosen in this order of precedence: split pair, then pair,
     * then public.
     */
    private static final String TYPE_SPLIT_PAIR     = "split key pair";
    private static final String TYPE_PAIR           = "key pair";
    private static final String TYPE_PUBLIC         = "public key";

    private String _idShort;
    private String _idLong;
    private String _algorithm;
    private boolean _isDisabled;
    private boolean _isRevoked;
    private boolean _isExpired;
    private int _size;
    private String _trust;
    private String _validity;
    private String _cipher;

    private Date _cdate;
    private Date _edate;

    private boolean _isSecretShared;
    private boolean _isSecret;
    private boolean _hasUnverifiedRevocation;
    private boolean _token;
    private boolean _isRevocable;
    private String _fingerprint;
    private boolean _hasPhotoID;

    private Vector _userids;
    private Vector _subkeys;
    private Vector _revokers;
    private Vector _adks;
    /**
     * Stays null when no user ID is flagged primary.
     */
    private EBSUserID _primaryUserID;

    // get a key from an XML element
    public static EBSKey create(Element keyElem)
    {
        // The match ignores case, so rsa or Rsa also gives an EBSRSAKey. Any other value gives a
        // plain EBSKey, including an absent attribute, which DOM reports as an empty string.
        if (keyElem.getAttribute(ATTR_ALGORITHM).equalsIgnoreCase(kPGPPublicKeyAlgorithm_RSA))
            return new EBSRSAKey(keyElem);
        else
            return new EBSKey(keyElem);
    }

    // get a key from an XML element
    protected EBSKey(Element keyElem)
    {
        // The vectors are created before parsing, so each is non-null even when its list element
        // has no children.
        _userids = new Vector();
        _subkeys = new Vector();
        _revokers= new Vector();
        _adks= new Vector();

        // store down the attributes
        _idShort = keyElem.getAttribute(ATTR_ID);
        _idLong  = keyElem.getAttribute(ATTR_ID_LONG);
        _algorithm = keyElem.getAttribute(ATTR_ALGORITHM);
        _size = EBSXMLEngine.integerFromAttribute(keyElem,ATTR_SIZE);
        _trust = keyElem.getAttribute(ATTR_TRUST);
        _validity = keyElem.getAttribute(ATTR_VALIDITY);
        _cipher = keyElem.getAttribute(ATTR_CIPHER);

        // get flags
        _isSecretShared = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_SHARED);
        _isSecret       = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_SECRET);
        _isDisabled     = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_DISABLED);
        _isRevoked      = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_REVOKED);
        _isExpired      = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_EXPIRED);
        _hasUnverifiedRevocation = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_HASUNVERREV);
        _token          = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_TOKEN);
        _isRevocable    = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_REVOCABLE);
        _fingerprint    = keyElem.getAttribute(ATTR_FINGERPRINT);
        _hasPhotoID     = EBSXMLEngine.booleanFromAttribute(keyElem,ATTR_HASPHOTOID);

        // get dates
        _cdate = EBSXMLEngine.dateFromAttribute(keyElem,ATTR_CREATION_DATE);
        _edate = EBSXMLEngine.dateFromAttribute(keyElem,ATTR_EXPIRATION_DATE);

        // get subelements

        // get the userids
        Element listElem = (Element)(keyElem.getElementsByTagName(ELEM_USERIDS).item(0));
        Element subElem = (Element)listElem.getFirstChild();

        while (subElem != null)
        {
            // create a new userid
            EBSUserID userid = new EBSUserID(subElem);

            // When several user IDs are flagged primary, the last one in document order wins.
            if (userid.isPrimary())
                _primaryUserID = userid;

            _userids.add(userid);
            subElem = (Element)subElem.getNextSibling();
        }

        // get the subkeys
        listElem = (Element)(keyElem.getElementsByTagName(ELEM_SUBKEYS).item(0));
        // get it and add to vector
        subElem = (Element)listElem.getFirstChild();

        while (subElem != null)
        {
            // create a new subkey
            EBSSubKey subKey = new EBSSubKey(subElem);

            // add to vector
            _subkeys.add(subKey);

            // next key
            subElem = (Element)subElem.getNextSibling();
        }

        // get the revokers
        listElem = (Element)(keyElem.getElementsByTagName(ELEM_REVOKERS).item(0));

        // get it and add to vector
        subElem = (Element)listElem.getFirstChild();

        while (subElem != null)
        {
            // Revokers and ADKs are kept only as ID strings, not as key objects.
            // get the ID of the revoker and add to vector
            _revokers.add(subElem.getAttribute(ATTR_REVOKER_ID));
            // next revoker
            subElem = (Element)subElem.getNextSibling();
        }

        // get the ADKs
        listElem = (Element)(keyElem.getElementsByTagName(ELEM_ADKS).item(0));

        // get it and add to vector
        subElem = (Element)listElem.getFirstChild();

        while (subElem != null)
        {
            // get the ID of the ADK and add to vector
            _adks.add(subElem.getAttribute(ATTR_ADK_ID));
            // next ADK
            subElem = (Element)subElem.getNextSibling();
        }

    }

    public String getIDShort()
    {
        return _idShort;
    }

    public String getIDLong()
    {
        return _idLong;
    }

    public EBSUserID getPrimaryUserID()
    {
        return _primaryUserID;
    }

    public Vector getUserIDs()
    {
        // Returns a shallow copy: callers may add or remove entries without affecting this key,
        // but the EBSUserID objects are shared.
        return (_userids != null ? (Vector)_userids.clone() : null);
    }

    public Vector getSubKeys()
    {
        // Same shallow copy; the EBSSubKey objects are shared with this key.
        return (_subkeys != null ? (Vector)_subkeys.clone() : null);
    }

    public String getAlgorithm()
    {
        return _algorithm;
    }

    public String getAlgorithmString()
    {
        // Subclasses override this to give a display name; the base class returns the raw alg
        // attribute unchanged.
        return getAlgorithm();
    }

    public int getSize()
    {
        return _size;
    }

    public String getTrust()
    {
        return _trust;
    }

    public String getValidity()
    {
        return _validity;
    }

    public String getCipher()
    {
        return _cipher;
    }

    public boolean isRevocable()
    {
        return _isRevocable;
    }

    public boolean isRevoked()
    {
        return _isRevoked;
    }

    public Date getCreationDate()
    {
        // Date is mutable, so a clone is returned to keep the stored creation date unchanged; a
        // null date is returned as null.
        return (_cdate != null ? (Date)_cdate.clone() : null);
    }

    public Date getExpiryDate()
    {
        return (_edate != null ? (Date)_edate.clone() : null);
    }

    public boolean hasPhotoID()
    {
        return _hasPhotoID;
    }

    public Vector getRevokers()
    {
        // The vector holds only ID strings, which are immutable, so the copy cannot be used to
        // change this key's revokers.
        return (_revokers != null ? (Vector)_revokers.clone() : null);
    }

    public Vector getADKs()
    {
        return (_adks != null ? (Vector)_adks.clone() : null);
    }

    public String getFingerprint()
    {
        return _fingerprint;
    }

    public boolean isOnToken()
    {
        return _token;
    }

    public boolean isSecretShared()
    {
        return _isSecretShared;
    }

    public boolean isSecret()
    {
        return _isSecret;
    }

    public boolean hasUnverifiedRevocation()
    {
        return _hasUnverifiedRevocation;
    }

    public boolean isDisabled()
    {
        return _isDisabled;
    }

    public boolean isExpired()
    {
        return _isExpired;
    }

    public String getTypeString()
    {
        // Secret-shared is checked first, so a key flagged both secretshared and secret is
        // labelled split key pair. A key with neither flag is labelled public key.
        return isSecretShared() ? TYPE_SPLIT_PAIR : (isSecret() ? TYPE_PAIR : TYPE_PUBLIC);
    }

    public String toString()
    {
        // Produces the primary name followed by the short ID in parentheses, e.g. Name (ABCD1234).
        // A primary user ID must have been found during parsing.
        return new StringBuffer().append(_primaryUserID.getName()).append(" (").append(getIDShort()).append(")").toString();
    }

    // compare based on long ID. define compareTo for Comparable interface
    public boolean equals(Object o)
    {
        if (!(o instanceof EBSKey))
            return false;
        EBSKey key = (EBSKey) o;
        // Long IDs are compared ignoring case, so ab12 and AB12 count as the same key.
        return (getIDLong().equalsIgnoreCase(key.getIDLong()));
    }

    // hashes the long ID as equals compares it, so equal keys hash alike
    public int hashCode()
    {
        return getIDLong().toUpperCase().hashCode();
    }

    public int compareTo(Object o)
    {
        EBSKey key = (EBSKey) o;
        // Orders by short ID ignoring case, not by the long ID that equals uses. Passing a
        // non-EBSKey argument throws ClassCastException from the cast.
        return (getIDShort().compareToIgnoreCase(key.getIDShort()));
    }

    public static boolean isRSALegacyKey(EBSKey key)
    {
        // An RSA key counts as legacy whenever its version is not RSA4 (ignoring case), including
        // an empty or unrecognised version. Every non-RSA key returns false.
        if (key instanceof EBSRSAKey) // only RSA keys have the Legacy thing
            return !((EBSRSAKey)key).getVersion().equalsIgnoreCase(EBSRSAKey.kPGPKeyVersion_V4);
        else
            return false;
    }

}
