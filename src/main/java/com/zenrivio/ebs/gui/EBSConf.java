/*
 * Holds an EBS configuration made of two tables: aliases mapping names to commands, and option
 * values keyed by lower-cased option name, where each key holds a Vector of entries (Boolean,
 * Integer or String when loaded from XML). A configuration is read from a DOM element holding
 * "aliases" and "values" children, can be written back into that same shape by toXML, and is
 * copied by clone, which replays every entry through setAlias and setValue. setValue enforces that
 * only the Question option keeps several values, while every other option keeps just its latest
 * one. setValue, getValue, getValues, setAlias, removeAlias and toXML synchronize on the map they
 * use. The static string tables list accepted option names and choices, and the two key-type
 * tables are index-aligned so lookups work in both directions.
 */
package com.zenrivio.ebs.gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class contains information about the EBS configuration including any aliases associated with keys in the
 * PGP key ring.
 */
public class EBSConf implements Cloneable
{
	//class data
	private HashMap _aliases;
	/**
	 * Maps a lower-cased option name to a Vector of its values; after any setValue call that
	 * stores something, the Vector for that key holds at least one element.
	 */
	private HashMap _values;

	//pgp.cf strings
	static final String kPGPCFFlag_AddAll                 = "Add-All";
	/**
	 * Option names as written in pgp.cf; setValue, getValue and getValues lower-case their key, so
	 * these mixed-case names can be passed directly.
	 */
	static final String kPGPCFFlag_ADKKey                 = "ADK-Key";
	static final String kPGPCFFlag_Alias                  = "Alias";
	static final String kPGPCFFlag_AllowPassphraseRetry   = "Allow-Passphrase-Retry";
	static final String kPGPCFFlag_Armor                  = "Armor";
	static final String kPGPCFFlag_Authenticate           = "Authenticate";
	static final String kPGPCFFlag_AuthPassword           = "Auth-Passphrase";
	static final String kPGPCFFlag_AuthUsername           = "Auth-User";
	static final String kPGPCFFlag_CARevocationURL        = "CA-Revocation-URL";
	static final String kPGPCFFlag_CARootCert             = "CA-Root-Cert";
	static final String kPGPCFFlag_CAType                 = "CA-Type";
	static final String kPGPCFFlag_CAURL                  = "CA-URL";
	static final String kPGPCFFlag_CertAttribute          = "Cert-Attribute";
	static final String kPGPCFFlag_CertDepth              = "Cert-Depth";
	static final String kPGPCFFlag_ChallengeFD            = "Challenge-FD";
	static final String kPGPCFFlag_Cipher                 = "Cipher";
	static final String kPGPCFFlag_Clear                  = "ClearSig";
	static final String kPGPCFFlag_CLVersion              = "CmdLine-Format";
	static final String kPGPCFFlag_Comment                = "Comment";
	static final String kPGPCFFlag_CompletesNeeded        = "Completes-Needed";
	static final String kPGPCFFlag_Compress               = "Compress";
	static final String kPGPCFFlag_ConventionalPassphraseFD = "Conventional-Passphrase-FD";
	static final String kPGPCFFlag_DefaultKey             = "Default-Key";
	static final String kPGPCFFlag_Depth                  = "Depth";
	static final String kPGPCFFlag_DiscardPaths           = "Discard-Paths";
	static final String kPGPCFFlag_EncryptToSelf          = "Encrypt-To-Self";
	static final String kPGPCFFlag_EnforceADK             = "Enforce-ADK";
	static final String kPGPCFFlag_ExpiresAfter           = "Expires-After";
	static final String kPGPCFFlag_ExportFormat           = "Export-Format";            
	static final String kPGPCFFlag_EyesOnly               = "Secure-Viewer";
	static final String kPGPCFFlag_FastKeyGen             = "FastKeyGen";
	static final String kPGPCFFlag_FingerprintView        = "Fingerprint-View";
	static final String kPGPCFFlag_Force                  = "Force";
	static final String kPGPCFFlag_FTPPassword            = "FTP-Password";
	static final String kPGPCFFlag_FTPPathname            = "FTP-Pathname";
	static final String kPGPCFFlag_FTPPort                = "FTP-Port";
	static final String kPGPCFFlag_FTPSecure              = "FTP-Secure";
	static final String kPGPCFFlag_FTPServer              = "FTP-Server";
	static final String kPGPCFFlag_FTPUsername            = "FTP-Username";
	static final String kPGPCFFlag_GroupsFile             = "GroupsFile";
	static final String kPGPCFFlag_Hash                   = "Hash";                      
	static final String kPGPCFFlag_Info                   = "Info";
	static final String kPGPCFFlag_IssuerDN               = "Issuer-DN";
	static final String kPGPCFFlag_IssuerSerial           = "Issuer-Serial";
	static final String kPGPCFFlag_KeyServer              = "KeyServer";
	static final String kPGPCFFlag_KeyServerType          = "KeyServer-Type";
	static final String kPGPCFFlag_KeySize                = "Key-Size";
	static final String kPGPCFFlag_KeyType                = "Key-Type";
	static final String kPGPCFFlag_LicenseFile            = "LicenseFile";
	static final String kPGPCFFlag_LocalTimes             = "Local-Times";
	static final String kPGPCFFlag_LogFile                = "Log-File";
	static final String kPGPCFFlag_MarginalsNeeded        = "Marginals-Needed";
	static final String kPGPCFFlag_Overwrite              = "Overwrite";
	static final String kPGPCFFlag_Pager                  = "Pager";
	static final String kPGPCFFlag_PassphraseFD           = "Passphrase-FD";
	static final String kPGPCFFlag_PassThrough            = "Pass-Through";
	static final String kPGPCFFlag_PINFD                  = "PIN-FD";
	static final String kPGPCFFlag_Mime                   = "PGP-Mime";
	static final String kPGPCFFlag_MimeParse              = "PGP-MimeParse";
	static final String kPGPCFFlag_PreserveFilename       = "Preserve-Name";
	static final String kPGPCFFlag_PubRing                = "Pubring";
	static final String kPGPCFFlag_Question               = "Question";
	static final String kPGPCFFlag_RandomDevice           = "Random-Device";
	static final String kPGPCFFlag_RandSeed               = "Randseed";
	static final String kPGPCFFlag_Reverse                = "Reverse";
	static final String kPGPCFFlag_SecRing                = "Secring";
	static final String kPGPCFFlag_ShowPass               = "ShowPass";
	static final String kPGPCFFlag_SignedBy               = "SignedBy";              
	static final String kPGPCFFlag_SignOnly               = "Sign-Only";
	static final String kPGPCFFlag_SigType                = "Sig-Type";
	static final String kPGPCFFlag_SmartCardDLL           = "SmartCard-DLL";
	static final String kPGPCFFlag_SmartCardType          = "SmartCard-Type";
	static final String kPGPCFFlag_SMTPServer             = "SMTP-Server";             
	static final String kPGPCFFlag_SMTPPort               = "SMTP-Port";    
	static final String kPGPCFFlag_SMTPUsername           = "SMTP-Username";             
	static final String kPGPCFFlag_SMTPPassword           = "SMTP-Password";             
	static final String kPGPCFFlag_SMTPToAddress          = "SMTP-Recipient";             
	static final String kPGPCFFlag_SMTPFromAddress        = "SMTP-Sender";             
	static final String kPGPCFFlag_SMTPSubject            = "SMTP-Subject";             
	static final String kPGPCFFlag_SMTPcc                 = "SMTP-CC";    
	static final String kPGPCFFlag_SMTPbcc                = "SMTP-BCC";             
	static final String kPGPCFFlag_SMTPNote               = "SMTP-Note";             
	static final String kPGPCFFlag_SMTPNoteFile           = "SMTP-NoteFile";             
	static final String kPGPCFFlag_Sort                   = "Sort"; 
	static final String kPGPCFFlag_Tmp                    = "Tmp";
	static final String kPGPCFFlag_WarnADK                = "Warn-ADK";
	static final String kPGPCFFlag_Width                  = "Width";
	static final String kPGPCFFlag_Wipe                   = "Wipe";
	static final String kPGPCFFlag_WipePasses             = "Wipe-Passes";
	
	/**
	 * Human-readable key type descriptions; each sits at the same index as its argument code in
	 * kPGPKeyTypeArgs.
	 */
	static final String kPGPKeyType_DSS                      = "DH/DSS";
	static final String kPGPKeyType_RSA                      = "RSA v4";
	static final String kPGPKeyType_RSALegacy                = "RSA Legacy";
	/**
	 * Index order must match kPGPKeyTypeArgs, because keyTypeDescFromCode and keyTypeCodeFromDesc
	 * translate by shared index.
	 */
	static final String[] kPGPKeyTypes = { kPGPKeyType_DSS, kPGPKeyType_RSA, kPGPKeyType_RSALegacy };

	/**
	 * Argument codes for the key types, paired by position with the descriptions above.
	 */
	static final String kPGPKeyTypeArg_DSS                   = "DSS";
	static final String kPGPKeyTypeArg_RSA                   = "RSA";
	static final String kPGPKeyTypeArg_RSALegacy             = "RSA-Legacy";
	/**
	 * Index 0, 1 and 2 pair with DH/DSS, RSA v4 and RSA Legacy in kPGPKeyTypes; reordering one
	 * array without the other breaks both lookups.
	 */
	static final String[] kPGPKeyTypeArgs = { kPGPKeyTypeArg_DSS, kPGPKeyTypeArg_RSA, kPGPKeyTypeArg_RSALegacy };

	static final String kPGPKeyServerType_PGP                = "PGP";
	static final String kPGPKeyServerType_LDAPX509           = "LDAPX509";
	static final String kPGPKeyServerType_LDAPPGP            = "LDAPPGP";
	static final String[] kPGPKeyServerTypes = { kPGPKeyServerType_PGP, kPGPKeyServerType_LDAPX509, kPGPKeyServerType_LDAPPGP };

	static final String kPGPCAType_NetTools                  = "NetTools";
	static final String kPGPCAType_VeriSign                  = "VeriSign";
	static final String kPGPCAType_Entrust                   = "Entrust";
	static final String kPGPCAType_iPlanet                   = "iPlanet";
	static final String kPGPCAType_Win2k                     = "Win2k";
	static final String[] _kPGPCATypes = { kPGPCAType_NetTools, kPGPCAType_VeriSign, kPGPCAType_Entrust, kPGPCAType_iPlanet, kPGPCAType_Win2k };

	static final String kPGPSigType_Local                    = "Local";
	static final String kPGPSigType_Exportable               = "Exportable";
	static final String kPGPSigType_Meta                     = "Meta";
	static final String kPGPSigType_Introducer               = "Introducer";
	static final String[] kPGPSigTypes = { kPGPSigType_Local, kPGPSigType_Exportable, kPGPSigType_Meta, kPGPSigType_Introducer };

	static final String kPGPCipherAlgorithm_CAST5            = "CAST5";
	static final String kPGPCipherAlgorithm_3DES             = "3DES";
	static final String kPGPCipherAlgorithm_Twofish256       = "Twofish";
	static final String kPGPCipherAlgorithm_AES128           = "AES128";
	static final String kPGPCipherAlgorithm_AES192           = "AES192";
	static final String kPGPCipherAlgorithm_AES256           = "AES256";
	static final String kPGPCipherAlgorithm_IDEA             = "IDEA";
	static final String kPGPCipherAlgorithm_Blowfish128      = "Blowfish";
	static final String[] kPGPCipherAlgorithms = { kPGPCipherAlgorithm_CAST5, kPGPCipherAlgorithm_3DES, kPGPCipherAlgorithm_Twofish256, kPGPCipherAlgorithm_AES128, kPGPCipherAlgorithm_AES192, kPGPCipherAlgorithm_AES256, kPGPCipherAlgorithm_IDEA, kPGPCipherAlgorithm_Blowfish128 };

	static final String kPGPHashAlgorithm_MD5                = "MD5";
	static final String kPGPHashAlgorithm_SHA                = "SHA1";
	static final String kPGPHashAlgorithm_RIPEMD160          = "RIPEMD160";
	static final String kPGPHashAlgorithm_SHA256             = "SHA256";
	static final String kPGPHashAlgorithm_SHA384             = "SHA384";
	static final String kPGPHashAlgorithm_SHA512             = "SHA512";
	static final String[] kPGPHashAlgorithms = { kPGPHashAlgorithm_MD5, kPGPHashAlgorithm_SHA, kPGPHashAlgorithm_RIPEMD160, kPGPHashAlgorithm_SHA256, kPGPHashAlgorithm_SHA384, kPGPHashAlgorithm_SHA512 };              

	static final String kPGPFingerprintView_Hex              = "Hex";
	static final String kPGPFingerprintView_Words            = "Words";
	static final String[] kPGPFingerprintViews = { kPGPFingerprintView_Hex, kPGPFingerprintView_Words };

	static final String kPGPKeyOrdering_SigningKeySize       = "KeySize";
	static final String kPGPKeyOrdering_EncryptionKeySize    = "SubKeySize";
	static final String kPGPKeyOrdering_KeyID                = "KeyID";
	static final String kPGPKeyOrdering_UserID               = "UserID";
	static final String kPGPKeyOrdering_Validity             = "Validity";
	static final String kPGPKeyOrdering_Trust                = "Trust";
	static final String kPGPKeyOrdering_ExpirationDate       = "Expiration";
	static final String kPGPKeyOrdering_CreationDate         = "Creation";
	static final String[] kPGPKeyOrderings = { kPGPKeyOrdering_SigningKeySize, kPGPKeyOrdering_EncryptionKeySize, kPGPKeyOrdering_KeyID, kPGPKeyOrdering_UserID, kPGPKeyOrdering_Validity, kPGPKeyOrdering_Trust, kPGPKeyOrdering_ExpirationDate, kPGPKeyOrdering_CreationDate };

	static final String kPGPValidity_Unknown                 = "Unknown";
	static final String kPGPValidity_Invalid                 = "Invalid";
	static final String kPGPValidity_Marginal                = "Marginal";
	static final String kPGPValidity_Complete                = "Complete";
	static final String[] kPGPValidities = { kPGPValidity_Unknown, kPGPValidity_Invalid, kPGPValidity_Marginal, kPGPValidity_Complete };

	static final String kPGPKeyTrust_Undefined               = "Undefined";
	static final String kPGPKeyTrust_Unknown                 = "Unknown";
	static final String kPGPKeyTrust_Never                   = "Never";
	static final String kPGPKeyTrust_Marginal                = "Marginal";
	static final String kPGPKeyTrust_Complete                = "Complete";
	static final String kPGPKeyTrust_Ultimate                = "Implicit";
	static final String[] kPGPKeyTrusts = { kPGPKeyTrust_Undefined, kPGPKeyTrust_Unknown, kPGPKeyTrust_Never, kPGPKeyTrust_Marginal, kPGPKeyTrust_Complete, kPGPKeyTrust_Ultimate };

	static final String kPGPExportFormat_Basic               = "Compatible";
	static final String kPGPExportFormat_Complete            = "Complete";
	static final String[] kPGPExportFormats = { kPGPExportFormat_Basic, kPGPExportFormat_Complete };

	static final String kPGPInfo_Quiet                       = "Quiet";
	static final String kPGPInfo_Normal                      = "Normal";
	static final String kPGPInfo_Verbose                     = "Verbose";
	static final String kPGPInfo_Debug                       = "Debug";
	static final String[] kPGPInfos = { kPGPInfo_Quiet, kPGPInfo_Normal, kPGPInfo_Verbose, kPGPInfo_Debug };

	static final String kPGPVersion_262                      = "legacy"; 
	static final String kPGPVersion_75x                      = "long";
	static final String[] kPGPVersions = { kPGPVersion_262, kPGPVersion_75x };

	static final String kPGPSmartCardType_GemPlus            = "GemPlus";
	static final String kPGPSmartCardType_Rainbow            = "Rainbow";
	static final String kPGPSmartCardType_Schlumberger       = "Schlumberger";
	static final String kPGPSmartCardType_Other              = "Other";
	static final String[] kPGPSmartCardTypes = { kPGPSmartCardType_GemPlus, kPGPSmartCardType_Rainbow, kPGPSmartCardType_Schlumberger, kPGPSmartCardType_Other };


	// defaults

	static final String kPGPExportFormat_DEFAULT             = kPGPExportFormat_Complete;
	/**
	 * Default cipher choice, taken from the kPGPCipherAlgorithms entries.
	 */
	static final String kPGPCipherAlgorithm_DEFAULT          = kPGPCipherAlgorithm_IDEA;
	/**
	 * Default for the Armor flag, off.
	 */
	static final boolean kPGPCFFlag_Armor_DEFAULT            = false;

	/**
	 * Each EBS configuration file supplies the aliases available and some additional configuration values.
	 */
	public EBSConf ()
	{
		// Both tables start empty; the Element constructor and clone depend on these maps existing
		// before they call setAlias and setValue.
		_aliases = new HashMap();
		_values  = new HashMap();
	}

	public EBSConf ( Element element ) 
	throws EBSFormatException
	{
		// Runs the no-argument constructor first so the maps are ready for the loading loops
		// below.
		this();

		// load aliases first
		NodeList listAliases = element.getElementsByTagName( "aliases" );
		// Takes the first "aliases" element in document order among all descendants; the element
		// must be present, since its first child is read right away.
		Element elementAliases = (Element) listAliases.item( 0 );
		// Every child of the aliases element is cast to Element, so the children must be elements
		// with no text nodes between them.
		Element elementAlias = (Element) elementAliases.getFirstChild();
		while ( elementAlias != null ) {
			// EBSAlias parses the name and command from the element, and setAlias then stores them
			// under the name exactly as given.
			EBSAlias ebsAlias = new EBSAlias( elementAlias );
			this.setAlias( ebsAlias.getAlias(), ebsAlias.getCommand() );

			elementAlias = (Element) elementAlias.getNextSibling();
		}

		// load values
		NodeList listValues = element.getElementsByTagName( "values" );
		Element elementValues = (Element) listValues.item( 0 );
		Element elementValue = (Element) elementValues.getFirstChild();
		while ( elementValue != null ) {
			String tag   = elementValue.getTagName();
			String type  = elementValue.getAttribute( "type" );
			// Each value element must contain a text node as its first child; that text is the raw
			// value to convert.
			Text   data  = (Text) elementValue.getFirstChild();
			String value = data.getData();
			Object obj = null;

			// Picks the stored type from the type attribute, matched case-insensitively. For
			// example, an element armor with type boolean and text "on" stores Boolean.TRUE, and
			// an element width with type integer and text "80" stores Integer 80.
			if ( type.equalsIgnoreCase("boolean") ) {
				// Text that is not yes, no, on, off, true or false gives null here, and setValue
				// with null removes the key rather than storing anything.
				obj = this.booleanFromString( value );
			}
			else if ( type.equalsIgnoreCase("integer") ) {
				// Non-numeric text makes Integer.valueOf throw NumberFormatException, which is not
				// caught here.
				obj = Integer.valueOf( value );
			}
			else {
				// When the type attribute is absent, DOM getAttribute returns an empty string, so
				// untyped values land here and are kept as strings.
				obj = new String( value );
			}

			// The tag name becomes the key after lower-casing in setValue, so repeated question
			// elements accumulate while repeated elements of any other name leave only the last
			// one.
			this.setValue( tag, obj );

			elementValue = (Element) elementValue.getNextSibling();
		}
	}

	public Object clone ()
	{
		// Starts from empty maps and refills them through the public setters, so the copy goes
		// through the same key rules as any other caller.
		EBSConf newConf = new EBSConf();

		// clone aliases
		Set keys = _aliases.keySet();
		Iterator iter = keys.iterator();

		String alias = null;
		String command = null;

		while ( iter.hasNext() ) {
			alias = (String) iter.next();
			command = (String) _aliases.get( alias );
			// Alias and command strings are copied into new String objects, so the clone's alias
			// map does not share these keys and values with the original.
			newConf.setAlias( new String( alias ), new String( command ) );
		}
 
		// clone values
		keys = _values.keySet();
		iter = keys.iterator();

		while ( iter.hasNext() ) {
			String name = (String) iter.next();
			// The clone gets its own Vectors from setValue, but the value objects inside them are
			// the same instances as in the original.
			Vector values = (Vector) _values.get( name );
			int vsize = values.size();

			for ( int idx = 0; idx < vsize; idx++ ) {
				Object obj = values.get( idx ); 
				// Replaying in Vector order keeps Question entries in their original order; for
				// other keys there is one entry, so the clear in setValue leaves that single
				// entry.
				newConf.setValue( name, obj );
			}
		}

		return newConf;
	}

	/**
	 * Builds an aliases element and a values element and appends both to the given element, in the
	 * shape the Element constructor reads back.
	 */
	public void toXML ( Element element, Document doc ) 
	{
		// add aliases
		Element ebsAliases = doc.createElement( "aliases" );

		// Holds the alias map's lock for the whole walk so setAlias and removeAlias cannot change
		// it during iteration.
		synchronized ( _aliases ) {
			Set keys = _aliases.keySet();
			Iterator iter = keys.iterator();

			String command = null;
			String alias = null;

			while ( iter.hasNext() ) {
				alias = (String) iter.next();
				command = (String) _aliases.get( alias );
				// Each alias gets its own "alias" element, which EBSAlias fills from the name and
				// command.
				Element ebsAlias = doc.createElement( "alias" );
				( new EBSAlias(alias,command) ).toXML( ebsAlias );
				ebsAliases.appendChild( ebsAlias );
			}
		}

		// add values
		Element ebsValues = doc.createElement( "values" );
		
		// Holds the values lock for the whole walk, so setValue cannot change the map or its
		// Vectors while elements are written.
		synchronized ( _values ) {
			Set keys = _values.keySet();
			Iterator iter = keys.iterator();

			while ( iter.hasNext() ) {
				String name = (String) iter.next();
				Vector values = (Vector) _values.get( name );
				int vsize = values.size();

				for ( int idx = 0; idx < vsize; idx++ ) {
					Object obj = values.get( idx );
					// Each stored value gets its own element named by the lower-cased key. For
					// example, three Question values become three "question" elements, and loading
					// them back accumulates all three. Booleans and integers are typed, so they
					// load back as such.
					Element ebsValue = doc.createElement( name );
					// Strings get no type attribute, which the constructor reads back as a string.
					if ( obj instanceof Boolean ) {
						ebsValue.setAttribute( "type", "boolean" );
					}
					else if ( obj instanceof Integer ) {
						ebsValue.setAttribute( "type", "integer" );
					}
					// Booleans are written as "yes" or "no" through getObjectAsString, so a value
					// loaded from "on" is written back as "yes".
					ebsValue.appendChild( doc.createTextNode( getObjectAsString( obj ) ) );
					ebsValues.appendChild( ebsValue );
				}
			}
		}

		// Both containers are attached only after being filled, aliases first and values second.
		element.appendChild( ebsAliases );
		element.appendChild( ebsValues );
	}

	public HashMap getAliases ()
	{
		// Returns the live map itself, so changes made through it take effect in this
		// configuration without going through setAlias or its lock.
		return _aliases;
	}

	/**
	 * Case-insensitive; for example "YES", "On" and "true" all give Boolean.TRUE.
	 */
	public Boolean booleanFromString ( String val )
	{
		// A null input gives null rather than throwing.
		if ( val == null ) return null;
		if ( val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("on") || val.equalsIgnoreCase("true") ) {
			return Boolean.TRUE;
		}
		if ( val.equalsIgnoreCase("no") || val.equalsIgnoreCase("off") || val.equalsIgnoreCase("false") ) {
			return Boolean.FALSE;
		}
		// Any other text, including an empty string, gives null, which callers such as the Element
		// constructor pass to setValue and thereby remove the key.
		return null;
	}

	public String stringFromBoolean ( Boolean val )
	{
		if ( val == null ) return null;
		// True maps to "yes" and false to "no", the pair booleanFromString accepts.
		if ( val.booleanValue() ) return "yes";
		return "no";
	}

	/**
	 * return values
	 */
	public Vector getValues ( String key ) 
	{
		synchronized ( _values ) {
			// Returns the stored Vector itself or null when the key is absent; changes made to it
			// act on this configuration directly.
			return (Vector) _values.get( key.toLowerCase() );
		}
	}

	/**
	 * return value
	 */
	public Object getValue ( String key ) 
	{
		synchronized ( _values ) {
			Vector values = (Vector) _values.get( key.toLowerCase() );
			if ( values == null ) {
				return null;
			}
			// Every stored Vector holds at least one element because setValue always adds after
			// creating or clearing it, so get(0) returns the only value of a one-to-one key or the
			// first Question value.
			return values.get( 0 );
		}
	}

	public String getObjectAsString ( Object object )
	{
		if ( object instanceof Boolean ) {
			return this.stringFromBoolean( (Boolean) object );
		}
		// Anything other than a Boolean uses its own toString, so Integer 80 becomes "80".
		return object.toString();
	}

	/**
	 * all parameters inside the pgp.cf file store only one argument except for question which can store multiple
	 * arguments.
	 */
	public boolean isOneToOne( String key ) 
	{
		// Only Question, matched case-insensitively, is multi-valued; every other key, including
		// unknown ones, holds a single value.
		return ( ! key.equalsIgnoreCase("Question") );
	}

	public void setValue ( String key, Object val )
	{
		// Lower-casing makes "Cipher" and "CIPHER" the same entry, and it matches the lower-cased
		// lookup in getValue and getValues.
		key = key.toLowerCase();

		// special handle for null. If the value is null then delete the entire entry from the table
		if ( val == null ) {
			synchronized( _values ) {
				// Removing by null deletes the whole entry, including every Question value at
				// once.
				_values.remove( key );
			}
			return;
		}

		if ( val instanceof EBSKey ) {
			// A key object is stored as the value returned by its getIDShort method, not as the
			// object itself.
			val = ((EBSKey)val).getIDShort();
		}

		synchronized ( _values ) {
			Vector values = null;

			// A new key gets an empty Vector that is put into the map before the value is added.
			if ( _values.containsKey( key ) ) {
				values = (Vector) _values.get( key );
			}
			else {
				values = new Vector();
				_values.put( key, values );
			}

			// for one-to-one mappings take out any extra values
			if ( isOneToOne(key) ) values.removeAllElements();

			// Question values are appended even when equal. For example, setValue("Question", "a")
			// called twice leaves ["a", "a"].
			if ( key.equalsIgnoreCase( "Question" ) ) {
				values.add( val );
			}
			else if ( ! values.contains( val ) ) {
				// For one-to-one keys the Vector was just cleared, so the new value replaces the
				// old one. For example, Cipher set to IDEA and then to AES128 leaves ["AES128"].
				values.add( val );
			}
		}
	}

	public void removeAlias( EBSAlias ebsAlias ) 
	{
		synchronized ( _aliases ) {
			// Removes by the alias name only; the command carried by ebsAlias is not compared.
			_aliases.remove( ebsAlias.getAlias() );
		}
	}

	/**
	 * Sets the alias to the command, or removes the alias when command is null. Unlike value keys,
	 * alias names are case-sensitive.
	 */
	public void setAlias( String alias, String command ) 
	{
		// An existing alias with the same case-sensitive name is overwritten, so "ls" and "LS" are
		// stored as two separate aliases.
		synchronized ( _aliases ) {
			if ( command == null ) {
				_aliases.remove( alias );
			}
			else {
				_aliases.put( alias, command );
			}
		}
	}

	public static String keyTypeDescFromCode( String code )
	{
		// Matches the code case-insensitively and returns the description at the same index. For
		// example, "rsa" matches index 1 and gives "RSA v4". A code that matches nothing,
		// including null, gives null.
		for ( int idx = 0; idx < kPGPKeyTypeArgs.length; idx++ ) {
			if ( kPGPKeyTypeArgs[idx].equalsIgnoreCase( code ) ) {
				return kPGPKeyTypes[idx];
			}
		}

		// the code was not accepted
		return null;
	}

	public static String keyTypeCodeFromDesc( String desc )
	{
		// Reverse of keyTypeDescFromCode. For example, "rsa legacy" matches index 2 and gives
		// "RSA-Legacy", and a description that matches nothing gives null.
		for ( int idx = 0; idx < kPGPKeyTypes.length; idx++ ) {
			if ( kPGPKeyTypes[idx].equalsIgnoreCase( desc ) ) {
				return kPGPKeyTypeArgs[idx];
			}
		}

		// the description was not accepted
		return null;
	}
}
