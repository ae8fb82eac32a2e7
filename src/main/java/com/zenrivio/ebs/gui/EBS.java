package com.zenrivio.ebs.gui;

import com.zenrivio.ebs.gui.comm.EBSCommSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class implements the basic functionality for accessing an EBS service. It connects to it as a client,
 * and uses XML to format requests. Each message on the socket is a 4-byte big-endian length followed by
 * the XML text.
 */

public class EBS
{
    // OS names
    public static final String OS_WINDOWS  = "Windows";
    public static final String OS_UNIX     = "UNIX";
    public static final String OS_390USS   = "390USS";
    public static final String OS_390MVS   = "390MVS";

/*------------------------------------------------------------------------------------- Constants ----*/

    // Communication socket commands
    private static final String CMD_KEYSSUMMARY = "keys-summary";
    private static final String CMD_KEYGEN      = "key-gen";
    private static final String CMD_KEYREMOVE   = "key-remove";
    private static final String CMD_KEYSIGN     = "key-sign";
    private static final String CMD_KEYEXPORT   = "key-export";
    private static final String CMD_KEYIMPORT   = "key-add";
    private static final String CMD_GETCONF     = "conf-get";
    private static final String CMD_SETCONF     = "conf-set";
    private static final String CMD_AUTH        = "auth";
    private static final String CMD_ENTROPYPAIR = "entropy-pair";
    private static final String CMD_ENTROPYSUBK = "entropy-subkey";
    private static final String CMD_ENTROPYSUPP = "entropy-supply";
    private static final String CMD_GETLOG      = "log-get";
    private static final String CMD_SUBKEYGEN   = "subkey-gen";
    private static final String CMD_ADD_USERID  = "userid-add";
    private static final String CMD_REM_USERID  = "userid-remove";
    private static final String CMD_REV_KEY     = "key-revoke";
    private static final String CMD_GET_CL      = "get-cmdline-options";
    private static final String CMD_GET_PICTURE = "get-picture";

    // Attributes for xml communication
    private static final String ATTR_USERNAME     = "username";
    private static final String ATTR_PASSWORD     = "password";
    private static final String ATTR_DOMAIN       = "domain";
    private static final String ATTR_ID           = "id";
    private static final String ATTR_LOG          = "log";
    private static final String ATTR_LICENSED     = "licensed";
    private static final String ATTR_PLATFORM     = "platform";
    private static final String ATTR_KEY_ID       = "id";
    private static final String ATTR_REVOKER_ID   = "revoker-id";
    private static final String ATTR_PASSPHRASE   = "passphrase";
    private static final String ATTR_USER_ID      = "userid";
    private static final String ATTR_ARMOR        = "armor";
    private static final String ATTR_EXPORT_FMT   = "export-format";
    private static final String ATTR_WITH_PRIV    = "with-private";
    private static final String ATTR_NEEDED       = "needed";
    private static final String ATTR_AVAILABLE    = "available";
    private static final String ATTR_SUBKEY_SIZE  = "subkey-size";
    private static final String ATTR_PIN          = "pin";
    private static final String ATTR_RC           = "rc";
    private static final String ATTR_TYPE         = "type";
    private static final String ATTR_NAME         = "name";
    private static final String ATTR_KEY_TYPE     = "type";
    private static final String ATTR_CIPHER       = "cipher";
    private static final String ATTR_SIZE         = "size";
    private static final String ATTR_SIGN_ONLY    = "sign-only";
    private static final String ATTR_TOKEN        = "token";   // always sent as false
    private static final String ATTR_X509         = "x509";
    private static final String ATTR_ERROR        = "error";

    // Element tags for xml communication
    private static final String ELEM_INFO         = "info";
    private static final String ELEM_SWITCH       = "switch";
    private static final String ELEM_TRANS        = "transactions";
    private static final String ELEM_PHOTO        = "photo";
    private static final String ELEM_FILE         = "file";
    private static final String ELEM_FILE_RPT     = "file-report";
    private static final String ELEM_ENTROPY      = "entropy";
    private static final String ELEM_ENTROPY_RPT = "entropy-report";
    private static final String ELEM_RESPONSE     = "response";
    private static final String ELEM_ERROR        = "error";
    private static final String ELEM_DATA         = "data";
    private static final String ELEM_COMMAND      = "command";
    private static final String ELEM_KEYS         = "keys";
    private static final String ELEM_KEY          = "key";
    private static final String ELEM_CONF         = "configuration";
    
    private static final int    KOC_KEY   = 0;
    private static final int    KOC_CERT  = 1;
    private static final int    KOC_NONE  = 2;  // returned by importKey() when there is no data

    // Character encoding used for the text on the socket
    private static final String COMM_TEXT_ENCODING = "US-ASCII";

    /*----------------------------------------------------------------------------------- Fields ----*/

    // The name of the server
    private String           _name;
    // The socket to talk through
    private EBSCommSocket    _socket;
    // The socket's input and output streams
    private InputStream      _input;
    private OutputStream     _output;
    // The XML engine we've been using
    private EBSXMLEngine     _xmlEngine;
    // Server supports Logging
    private boolean          _hasLog;
    // Server has licensed write-access
    private boolean          _hasLicense;
    // The server's platform
    private String           _platform;
    

    /*------------------------------------------------------------------------------ Construction ----*/

    /**
     * Construct an instance that is not connected to an EBS. Connection can be initiated by calling connect().
     *
     * @param engine the EBSXMLEngine to use.
     */
    public EBS(EBSXMLEngine engine)
    {
        _xmlEngine  = engine;
        _socket     = null;
        _input      = null;
        _output     = null;
        _hasLicense = false;
        _hasLog     = false;
    }

    /*------------------------------------------------------------------------------- Commands ----*/

    /**
     * Connect to the EBS through the specified port, authenticated to specified user. If the server
     * asks for it, the communication is encrypted. The server's log, license and platform information
     * is read from the reply.
     *
     * @param hostName the name of the EBS server to connect to.
     * @param port the port where the server is listening at.
     * @param username the user name to authenticate with
     * @param password the password to authenticate with
     * @param domain the AD domain of the username
     * @param timeout the timeout passed to the communication socket.
     * @exception GUICommException thrown while communicating with EBS
     * @exception GUIAuthException if the server refused to authenticate the user.
     * @exception GUIFormatException if unexpected XML was received from the EBS.
     * @exception GUIRequestFailedException failure was reported but not recognized.
     */
    public void connect(String hostName, int port, String username, String password, String domain, int timeout)
        throws GUICommException, GUIAuthException, GUIFormatException, GUIRequestFailedException
    {
        try
        {
            _socket = new EBSCommSocket(hostName, port, timeout);
            _input  = _socket.getInputStream();
            _output = _socket.getOutputStream();
            // disable lingering on close
            _socket.setSoLinger(false, 0);

            // 1 indicates that SSL communication was started
            if (_input.read() == 1)
            {
                _socket.setSecure(true);
                _socket.clientHandshake(new SecureRandom(), null, null);
            }
        }
        catch (Exception ex)
        {
            throw new GUICommException(ex);
        }

        // transmit the authenticate command and user name
        Document cmdDoc  = getNewCmdDocument(CMD_AUTH);
        Document recDoc;
        Element  dataElm = getDataElement(cmdDoc);
        dataElm.setAttribute(ATTR_USERNAME, username);
        dataElm.setAttribute(ATTR_PASSWORD, password);
        dataElm.setAttribute(ATTR_DOMAIN,   domain);

        recDoc = sendReceive(cmdDoc);

        String error = EBSXMLEngine.getReplyError(recDoc);
        int completionCode = EBSXMLEngine.getReplyCompletionCode(recDoc);
    	switch (completionCode)
    	{
    		case 3:
    		case 9:
    			throw new GUIAuthException(username, error);

    		case 1:
    			throw new GUIFormatException(error);
    			
    		case 0:
    			break;
    			
    		default:
    			throw new GUIRequestFailedException(cmdDoc, recDoc);
     	}
    	
    	Element infoElement =  (Element)recDoc.getElementsByTagName(ELEM_INFO).item(0);
    	_hasLog = EBSXMLEngine.booleanFromAttribute(infoElement, ATTR_LOG);
    	_hasLicense = EBSXMLEngine.booleanFromAttribute(infoElement, ATTR_LICENSED);
    	_platform = infoElement.getAttribute(ATTR_PLATFORM);
    }

    /**
     * Check if there was a valid license.
     * 
     * @return true if there was a valid license
     */
    public boolean hasLicense()
    {
    	return _hasLicense;
    }
    
    /**
     * Generate an XML string from the element and send it...
     *
     * @param document the element to send
     * @throws GUICommException
     * @throws GUIFormatException
     */
    private void sendCommand(Document document)
        throws GUICommException, GUIFormatException
    {
        byte[] strBytes;

        try
        {
            String strData = _xmlEngine.nodeToString(document);
            strBytes = strData.getBytes(COMM_TEXT_ENCODING);
        }
        catch (GUIXMLException ex)
        {
            throw new GUIFormatException(ex);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new GUIUnknownError(ex);
        }

        // we first send the length, then the data
        try
        {
            // create a 4-byte array of the number's bytes
            int length = strBytes.length;
            byte[] lenBytes  = new byte[4];

            lenBytes[0] = new Integer(length >>> 24).byteValue();
            lenBytes[1] = new Integer(length >>> 16).byteValue();
            lenBytes[2] = new Integer(length >>> 8).byteValue();
            lenBytes[3] = new Integer(length).byteValue();

            // now send the bytes
            _output.write(lenBytes);
            _output.write(strBytes);
            _output.flush();
        }
        catch (Exception ex)
        {
            throw new GUICommException(ex);
        }
    }

    /**
     * Receive an xml reply from the socket, and turn it into a document. Throws GUIFormatException if the
     * received XML is malformed, or GUICommException if there was a problem communicating.
     *
     * @return the reply received from the server.
     * @throws GUICommException
     * @throws GUIFormatException
     */
    private Document getReply()
        throws GUICommException, GUIFormatException
    {
        int[] bpar = new int[4];
        byte[] buf = new byte[4];
        byte[] data;

        try
        {
            int length;
            int readLength = 0;
            int now;

            _input.read(buf);
            bpar[0] = (buf[0] < 0 ? 256 + buf[0] : buf[0]);
            bpar[1] = (buf[1] < 0 ? 256 + buf[1] : buf[1]);
            bpar[2] = (buf[2] < 0 ? 256 + buf[2] : buf[2]);
            bpar[3] = (buf[3] < 0 ? 256 + buf[3] : buf[3]);
            /* The length is big-endian: the byte with the lowest offset is the most significant. */
            length = (bpar[0] << 24) + (bpar[1] << 16) + (bpar[2] << 8) + bpar[3];

            if (length == 0)
                throw new GUICommBrokenException();

            data = new byte[length];

            // we may have to make several calls to read because the socket
            // doesn't have to return everything at once.
            while (readLength < length)
            {
                now = _input.read(data, readLength, length - readLength);
                // maybe the daemon has quit...
                if (now == -1)
                    break;
                readLength = readLength + now;
            }

            if (readLength != length)
            {
                throw new GUICommBrokenException(length, readLength);
            }
        }
        catch (GUICommException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new GUICommException(ex);
        }

        // turn the data into a string, then into a document
        String str;

        try
        {
            str = new String(data, COMM_TEXT_ENCODING);
        }
        catch(UnsupportedEncodingException ex)
        {
            throw new GUIUnknownError(ex);
        }

        try
        {
            return _xmlEngine.parse(str);
        }
        catch(Exception ex)
        {
            throw new GUIFormatException(ex);
        }
    }

    /**
     * Send a command element to the EBS, wait for a reply, and return that.
     *
     * @param document the command element to send
     * @return the EBS's reply.
     * @throws GUICommException
     * @throws GUIFormatException
     */
    private Document sendReceive(Document document)
        throws GUICommException, GUIFormatException
    {
        // send it, and wait for the reply
        sendCommand(document);
        Document replyDoc = getReply();
        // make sure we got some decent XML
        validateReply(replyDoc);
        return replyDoc;
    }

    /**
     * Validate the incoming xml. Throws GUIFormatException if the xml is not as expected.
     *
     * @param document the document to validate
     * @throws GUIFormatException if the format is invalid
     */
    private void validateReply(Document document)
        throws GUIFormatException
    {
        try
        {
            Element docElement = document.getDocumentElement();

            if (!docElement.getTagName().equals(ELEM_RESPONSE))
                throw new GUIFormatException("Root element in response should be named 'response'");
            if (!docElement.hasAttribute(ATTR_RC))
                throw new GUIFormatException("Root element in response must have an 'rc' attribute");
            Integer.parseInt(docElement.getAttribute(ATTR_RC));

            // here, we expect the error element
            Element error = (Element)docElement.getElementsByTagName(ELEM_ERROR).item(0);
            if (error == null)
                throw new GUIFormatException("'error' element not found");
        }
        catch (Exception ex)
        {
            if (ex instanceof GUIFormatException)
                throw (GUIFormatException)ex;
            else
                throw new GUIFormatException(ex);
        }
    }

    /**
     * Convenience method to get a data element in a "command" document.
     * @param document the doc
     * @return the Element
     */
    private Element getDataElement(Document document)
    {
        return (Element)document.getElementsByTagName(ELEM_DATA).item(0);
    }

    /**
     * Create a document and add a data element to it
     * @param type The "type" attribute to use to identify the command.
     * @return The new document
     */
    private Document getNewCmdDocument(String type)
    {
        Document cmdDoc = _xmlEngine.getNewDocument();
        Element rootElement = cmdDoc.createElement(ELEM_COMMAND);
        rootElement.setAttribute(ATTR_TYPE, type);
        cmdDoc.appendChild(rootElement);
        Element dataElement = cmdDoc.createElement(ELEM_DATA);
        rootElement.appendChild(dataElement);
        return cmdDoc;
    }

    /*------------------------------------------------------------------------------- Key commands ----*/

    /**
     * Get the summary of all keys on the server.
     *
     * @return the keys.
     * @exception GUIRequestFailedException (or subclasess) if request could not be completed.
     * @exception GUIFormatException (or subclasess) if request could not be completed.
     * @exception GUICommException (or subclasess) if request could not be completed.
     */
    public EBSKeyContainer getKeys()
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        EBSKeyContainer result = new EBSKeyContainer();
        EBSKey          key = null;
        Document        cmdDoc = getNewCmdDocument(CMD_KEYSSUMMARY);

        Document replyDoc = sendReceive(cmdDoc);
        switch (EBSXMLEngine.getReplyCompletionCode(replyDoc))
        {
        	case 0:
        		break;
        	case 8:
        		// no license: report an expired evaluation license in plain words
        		throw new GUIRequestFailedException(cmdDoc, replyDoc)
        		{
	            	protected String getExceptionMessage()
	            	{
	            		Pattern licenseTypePattern = Pattern.compile("License Type\\s*=\\s*Eval");
	            		Pattern expiryStagePattern = Pattern.compile("Expiry Stage\\s*=\\s*2");
	            		Matcher licenseTypeMatcher = licenseTypePattern.matcher(_error);
	            		Matcher expiryStageMatcher = expiryStagePattern.matcher(_error);
	            		if (licenseTypeMatcher.find() && expiryStageMatcher.find())
	            		{
	            			return "The evaluation license of E-Business server has now expired.\n" +
	            			       "Please contact McAfee to obtain the retail version of the product.";
	            		}

	            		return super.getExceptionMessage();
	            	}
        		};
        	default:
        		throw new GUIRequestFailedException(cmdDoc, replyDoc);
        }

        try
        {
            Element keysElm = (Element)replyDoc.getElementsByTagName(ELEM_KEYS).item(0);
            Element childElm = (Element)keysElm.getFirstChild();
            while (childElm != null)
            {
                key = EBSKey.create(childElm);
                result.addKey(key);
                childElm = (Element)childElm.getNextSibling();
            }
        }
        catch(Exception ex)
        {
            throw new GUIFormatException(ex);
        }

        return result;
    }

    /**
     * Remove a key and all its public or private keys from the EBS.
     *
     * @param key the summary object of the key to remove
     * @param pin the pin to use to authorize removing a tokeninfo key.
     * @exception GUIRequestFailedException (or subclasess) if request could not be completed.
     * @exception GUIFormatException (or subclasess) if request could not be completed.
     * @exception GUICommException (or subclasess) if request could not be completed.
     */
    public void removeKey(EBSKey key, String pin)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc   = getNewCmdDocument(CMD_KEYREMOVE);
        Document replyDoc;
        Element  dataElm  = null;
        Element  keyElm   = null;

        dataElm = getDataElement(cmdDoc);
        keyElm = cmdDoc.createElement(ELEM_KEY);
        dataElm.appendChild(keyElm);
        keyElm.setAttribute(ATTR_ID, key.getIDShort());
        keyElm.setAttribute(ATTR_PIN, pin);
        replyDoc = sendReceive(cmdDoc);

        // make sure it was successful
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Get the current configuration from the server.
     *
     * @exception GUIRequestFailedException (or subclasess) if request could not be completed.
     * @exception GUIFormatException (or subclasess) if request could not be completed.
     * @exception GUICommException (or subclasess) if request could not be completed.
     */
    public EBSConf getConfiguration()
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_GETCONF);
        Document replyDoc;
        Element  dataElm = null;

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
        dataElm = (Element)replyDoc.getElementsByTagName(ELEM_CONF).item(0);

        EBSConf config = null;

        try
        {
            config = new EBSConf(dataElm);
        }
        catch(EBSFormatException ex)
        {
            throw new GUIFormatException(ex);
        }

        return config;
    }

    /**
     * Set a new configuration for the server.
     *
     * @exception GUIRequestFailedException (or subclasess) if request could not be completed.
     * @exception GUIFormatException (or subclasess) if request could not be completed.
     * @exception GUICommException (or subclasess) if request could not be completed.
     */
    public void setConfiguration(EBSConf config)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_SETCONF);
        Document replyDoc;
        Element  elm;

        elm = getDataElement(cmdDoc);
        config.toXML(elm, cmdDoc);

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Generate a new key on the server.
     *
     * @param name the name of the key to generate
     * @param size the size of the key in bits
     * @param keyType the key's format
     * @param passphrase the passphrase to use to protect the new key.
     * @param cipher the symmetric cipher to use
     * @param signOnly  True if the key should be used for signing only.
     * @param adk  The key to use as the ADK (or null).
     * @param expiryDate  The expiration date for the key (or null).
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public void generateNewKeyPair(String name, int size, String keyType, String passphrase, String cipher,
        boolean signOnly, EBSKey adk, Date expiryDate)
        	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_KEYGEN);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                            
        dataElm.setAttribute(ATTR_PASSPHRASE, passphrase);
        dataElm.setAttribute(ATTR_NAME, name);
        dataElm.setAttribute(ATTR_KEY_TYPE, keyType);
        dataElm.setAttribute(ATTR_CIPHER, cipher);
        dataElm.setAttribute(ATTR_SIZE, Integer.toString(size));
        if (adk != null)
        	dataElm.setAttribute("adk", adk.getIDShort());
        else
        	dataElm.setAttribute("adk", "");
        EBSXMLEngine.booleanToAttribute(dataElm, ATTR_SIGN_ONLY, signOnly);
        if (expiryDate != null)
        {
        	DateFormat dateFormat = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
        	dataElm.setAttribute("expiry-date", dateFormat.format(expiryDate));
        }
        EBSXMLEngine.booleanToAttribute(dataElm, ATTR_TOKEN, false);

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Generate a new subkey on a key.
     *
     * @param key the key on which to generate
     * @param passphrase the passphrase protecting the key
     * @param subkeySize the size to use.
     * @param startDate the new subkey's start date (or null).
     * @param expiryDate  The new subkey's expiration date (or null).
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public void generateSubkey(EBSKey key, String passphrase, int subkeySize, Date startDate, Date expiryDate)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_SUBKEYGEN);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                          
        dataElm.setAttribute(ATTR_KEY_ID, key.getIDShort());
        dataElm.setAttribute(ATTR_SUBKEY_SIZE, Integer.toString(subkeySize));
        dataElm.setAttribute(ATTR_PASSPHRASE, passphrase);
        DateFormat dateFormat = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
        if (startDate != null)
        {
        	dataElm.setAttribute("start-date", dateFormat.format(startDate));
        }
        if (expiryDate != null)
        {
        	dataElm.setAttribute("expiry-date", dateFormat.format(expiryDate));
        }

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Sign a key with another key.
     *
     * @param signedKey  The key to be signed
     * @param signingKey  The key to sign with
     * @param sigType  The type of signature.
     * @param pattern  The regular expression sent with the signature.
     * @param passphrase  The passphrase sent with the request.
     * @param depth  The depth of the signature.
     * @param expiryDate  The expiration date of the signature. May be null
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public void signKey(EBSKey signedKey, EBSKey signingKey, String sigType, String pattern, String passphrase,
                        int depth, Date expiryDate)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_KEYSIGN);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                          
        dataElm.setAttribute("signed-key", signedKey.getIDShort());
        dataElm.setAttribute("signing-key", signingKey.getIDShort());
        dataElm.setAttribute("sig-type", sigType);
        dataElm.setAttribute("regexp", pattern);
        dataElm.setAttribute(ATTR_PASSPHRASE, passphrase);
        dataElm.setAttribute("depth", Integer.toString(depth));
        if (expiryDate != null)
        {
        	DateFormat dateFormat = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
        	dataElm.setAttribute("expiry-date", dateFormat.format(expiryDate));
        }

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Query the server about typical requirements of the "generate keypair" action.
     *
     * @param keyType The type of key that would be generated.
     * @param keySize The size of the key that would be generated.
     * @return How much entropy the proposed generation would require.
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public int entropyNeededKeyPair(String keyType, int keySize)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_ENTROPYPAIR);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                                                            
        dataElm.setAttribute(ATTR_TYPE, keyType);
        dataElm.setAttribute(ATTR_SIZE, Integer.toString(keySize));

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);

        int needed = 0;
        try
        {
            Element dataElement = (Element)replyDoc.getElementsByTagName(ELEM_ENTROPY_RPT).item(0);
            needed = Integer.parseInt(dataElement.getAttribute(ATTR_NEEDED));
        }
        catch(Exception ex)
        {
            throw new GUIFormatException(ex);
        }
        return needed;
    }

    /**
     * Query the server about typical requirements of the "generate subkey" action.
     *
     * @param key The key for which the subkey would be generated.
     * @param keySize The size of the subkey that would be generated.
     * @return How much entropy the proposed generation would require.
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public int entropyNeededSubkey(EBSKey key, int keySize)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_ENTROPYSUBK);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                                                            
        dataElm.setAttribute(ATTR_KEY_ID, key.getIDShort());
        dataElm.setAttribute(ATTR_SUBKEY_SIZE, Integer.toString(keySize));

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);

        int needed = 0;
        try
        {
            Element dataElement = (Element)replyDoc.getElementsByTagName(ELEM_ENTROPY_RPT).item(0);
            needed = Integer.parseInt(dataElement.getAttribute(ATTR_NEEDED));
        }
        catch(Exception ex)
        {
            throw new GUIFormatException(ex);
        }
        return needed;
    }

    /**
     * Supply entropy to the server to be used in future key generation.
     *
     * @param randomBytes random bytes to supply (or null).
     * @param supplyCount the amount of entropy supplied.
     * @return the total amount of stored entropy so far.
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public int supplyEntropy(byte[] randomBytes, int supplyCount)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_ENTROPYSUPP);
        Document replyDoc;
        String   fileData;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                                                                                                                                                
        // Base64-encode the random bytes
        if (randomBytes != null)
        {
            Base64 encoder = new Base64();
            byte[] bytesOut = encoder.encode(randomBytes);
    
            try
            {
                fileData = new String(bytesOut, COMM_TEXT_ENCODING);
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new GUIUnknownError(ex);
            }
        }
        else
        {
            fileData = new String();
        }
        CDATASection fileCdata = cmdDoc.createCDATASection(fileData);

        // Create entropy element
        Element entropyElem = cmdDoc.createElement(ELEM_ENTROPY);
        dataElm.appendChild(entropyElem);
        entropyElem.setAttribute(ATTR_NEEDED, Integer.toString(supplyCount));
        entropyElem.appendChild(fileCdata);

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);

        int availableCount = 0;
        try
        {
            Element dataElement = (Element)replyDoc.getElementsByTagName(ELEM_ENTROPY_RPT).item(0);
            availableCount = Integer.parseInt(dataElement.getAttribute(ATTR_AVAILABLE));
        }
        catch(Exception ex)
        {
            throw new GUIFormatException(ex);
        }
        return availableCount;
    }

    /**
     * Import a key file into the EBS.
     *
     * @param fileBytes the key file data
     * @param fileLength the length of the key file data
     * @param x509  True if the file holds X.509 data.
     * @param withPrivate  True if private keys are included.
     * @return the error code from the server's file report, or KOC_NONE if there was no data.
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public int importKey(byte[] fileBytes, int fileLength, boolean x509, boolean withPrivate)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_KEYIMPORT);
        Document replyDoc;
        String   fileData;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                                                                                                                                         
        EBSXMLEngine.booleanToAttribute(dataElm, ATTR_X509, x509);
        EBSXMLEngine.booleanToAttribute(dataElm, ATTR_WITH_PRIV, withPrivate);
        // Get the file's data
        if (fileBytes != null)
        {
            Base64 encoder = new Base64();
            byte[] bytesOut = encoder.encode(fileBytes);
    
            try
            {
                fileData = new String(bytesOut, COMM_TEXT_ENCODING);
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new GUIUnknownError(ex);
            }       
            CDATASection fileCdata = cmdDoc.createCDATASection(fileData);
            // Create file element
            Element fileElem = cmdDoc.createElement(ELEM_FILE);
            dataElm.appendChild(fileElem);
            fileElem.setAttribute(ATTR_SIZE, Integer.toString(fileLength));
            fileElem.appendChild(fileCdata);
            replyDoc = sendReceive(cmdDoc);
            if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
                throw new GUIRequestFailedException(cmdDoc, replyDoc);
    
            Element dataElement = (Element)replyDoc.getElementsByTagName(ELEM_FILE_RPT).item(0);
            String errorStr = dataElement.getAttribute(ATTR_ERROR);
            return Integer.parseInt(errorStr, 10);
        }
        else
            return KOC_NONE;
    }

    /**
     * Export a key in a readable file.
     *
     * @param key the key to export
     * @param armor if the exported file should be armored
     * @param withPrivate TRUE if private keys should be included in the export.
     * @param exportFormat the export format.
     * @return the key file data
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public byte[] exportKey(EBSKey key, boolean armor, boolean withPrivate, String exportFormat)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_KEYEXPORT);
        Document replyDoc;
        CDATASection cData;
        byte[] data;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                                 
        dataElm.setAttribute(ATTR_ID, key.getIDShort());
        dataElm.setAttribute(ATTR_EXPORT_FMT, exportFormat);
        EBSXMLEngine.booleanToAttribute(dataElm, ATTR_ARMOR, armor);
        EBSXMLEngine.booleanToAttribute(dataElm, ATTR_WITH_PRIV, withPrivate);

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);

        Element fileElm = (Element)replyDoc.getElementsByTagName(ELEM_FILE).item(0);

        if (armor)
        {                
            Element currElm = (Element)fileElm.getFirstChild();
            Text    currText  = null;

            // armored key comes as a number of child elements, each one holding the text
            // of one line of key data; join them with line breaks.
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            while (currElm != null)
            {
                currText = (Text)currElm.getFirstChild();
                if (currText != null)
                    pWriter.println(currText.getData());
                else
                    pWriter.println();
                currElm = (Element)currElm.getNextSibling();
            }
            pWriter.close();
            try
            {
				data = sWriter.getBuffer().toString().getBytes(COMM_TEXT_ENCODING);
			} 
			catch (UnsupportedEncodingException ex)
			{
				throw new GUIUnknownError(ex);
			}
        }
        else
        {
        	// binary key comes Base64-encoded in a CDATA section
        	cData = (CDATASection)fileElm.getFirstChild();
        	Base64 decoder = new Base64();
        	try
			{
        		data = decoder.decode(cData.getData().getBytes(COMM_TEXT_ENCODING));
			} 
        	catch (UnsupportedEncodingException ex)
			{
				throw new GUIUnknownError(ex);
			}
        }
        
        return data;
    }

    /**
     * Export a key photo ID.
     *
     * @param key the key to export
     * @return the data of the photo ID file
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public synchronized byte[] exportPhotoID(EBSKey key)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_GET_PICTURE);
        Document replyDoc;
        CDATASection cData;
        byte[] data;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                                 
        dataElm.setAttribute(ATTR_ID, key.getIDShort());

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);

        Element photoElm = (Element)replyDoc.getElementsByTagName(ELEM_PHOTO).item(0);
        cData = (CDATASection)photoElm.getFirstChild();
        Base64 decoder = new Base64();
        try
        {
        	data = decoder.decode(cData.getData().getBytes(COMM_TEXT_ENCODING));
        }
        catch (UnsupportedEncodingException ex)
        {
        	throw new GUIUnknownError(ex);
        }
        
        return data;
    }

    /**
     * Add a new user ID to a key.
     *
     * @param key the key to add to
     * @param userid the user id to add
     * @param passphrase the passphrase to protect the key
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public void addUserID(EBSKey key, String userid, String passphrase)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_ADD_USERID);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                          
        dataElm.setAttribute(ATTR_ID, key.getIDShort());
        dataElm.setAttribute(ATTR_USER_ID, userid);
        dataElm.setAttribute(ATTR_PASSPHRASE, passphrase);

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Remove a user ID from a key.
     *
     * @param key the key to use
     * @param userid the user id to remove
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public void removeUserID(EBSKey key, EBSUserID userid)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_REM_USERID);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                              
        dataElm.setAttribute(ATTR_ID, key.getIDShort());
        dataElm.setAttribute(ATTR_USER_ID, userid.getName());

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Revoke a key with another key.
     *
     * @param key the key to revoke
     * @param revoker the key to use as the revoker
     * @param passphrase the passphrase to protect the revoker key
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public void revokeKey(EBSKey key, EBSKey revoker, String passphrase)
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
    	
        Document cmdDoc  = getNewCmdDocument(CMD_REV_KEY);
        Document replyDoc;
        Element  dataElm = null;

        dataElm = getDataElement(cmdDoc);                                  
        dataElm.setAttribute(ATTR_ID, key.getIDShort());
        dataElm.setAttribute(ATTR_REVOKER_ID, revoker.getIDShort());
        dataElm.setAttribute(ATTR_PASSPHRASE, passphrase);

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    }

    /**
     * Get a list of the transaction log from the server. If the reply holds no transactions
     * element then this method returns null.
     *
     * @return a list of EBSTransaction objects, corresponding to the log records. could be null.
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     * @exception GUIFormatException if any log record was malformed.
     * @exception GUICommException if a communication error occured.
     */
    public Vector getLog()
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        EBSTransaction tr = null;
        Vector   result = null;

        Document cmdDoc = getNewCmdDocument(CMD_GETLOG);
        Document replyDoc;
        Element  transElm;

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);

        // we have a couple of cases. either the log is missing, or it's here.
        NodeList transactionsList = replyDoc.getElementsByTagName(ELEM_TRANS);
        if (transactionsList.getLength() == 0)
            return null;

        result = new Vector();
        try
        {
            transElm = (Element)((Element)transactionsList.item(0)).getFirstChild();
            while (transElm != null)
            {
                tr = new EBSTransaction(transElm);
                result.add(tr);
                transElm = (Element)transElm.getNextSibling();
            }
        }
        catch(Exception ex)
        {
            throw new GUIFormatException(ex);
        }

        return result;
    }

    /**
     * Get the ids of the command line switches the server offers.
     *
     * @return a list of switch ids.
     * @exception GUIRequestFailedException (or subclasess) if the request could not be completed.
     */
    public Vector getAvailableCommandLineSwitches() 
    	throws GUIRequestFailedException, GUICommException, GUIFormatException
    {
        Document cmdDoc  = getNewCmdDocument(CMD_GET_CL);
        Document replyDoc;

        replyDoc = sendReceive(cmdDoc);
        if (EBSXMLEngine.getReplyCompletionCode(replyDoc) != 0)
            throw new GUIRequestFailedException(cmdDoc, replyDoc);
    	
        NodeList switchElements = replyDoc.getElementsByTagName(ELEM_SWITCH);
        int numSwitches = switchElements.getLength();
        Vector result = new Vector();
        for (int i = 0; i < numSwitches; ++i)
        {
        	Element switchElement = (Element)switchElements.item(i);
        	result.add(switchElement.getAttribute(ATTR_ID));
        }
        
        return result;
    }
    
    public String getPlatform()
    {
    	return _platform;
    }
    
    /**
     * Disconnect the socket.
     */
    public void disconnect()
    {
        if (_socket != null)
        {
            try
            {
                _socket.shutdownInput();
            }
            catch(IOException ex) {}
            
            try
            {
                _socket.shutdownOutput();
            }
            catch(IOException ex) {}
        }

        if (_output != null)
        {
            try
            {
                _output.close();
            }
            catch(IOException ex) {}
        }
        _output = null;

        if (_input != null)
        {
            try
            {
                _input.close();
            }
            catch(IOException ex) {}
        }
        _input = null;

        if (_socket != null)
        {
            try
            {
                _socket.close();
            }
            catch(IOException ex) {}
        }
        _socket = null;
    }

	/**
	 * Check if EBS is running on the local host.
	 * 
	 * @return true if EBS is running on local host
	 */
    public boolean isLocalServer()
    {
    	if (_socket != null && _socket.isConnected())
    	{
    		InetAddress boundTo = _socket.getInetAddress();
    		if (boundTo.isLoopbackAddress())
    		{
    			return true;
    		}
    		
    		try
    		{
    			InetAddress[] addresses = InetAddress.getAllByName(_socket.getLocalAddress().getHostName());
    			for (int i = 0; i < addresses.length; ++i)
    			{
    				if (boundTo.equals(addresses[i]))
    				{
    					return true;
    				}
    			}
    		}
    		catch (UnknownHostException ex)
    		{
    			/* failed to get the addresses */
    		}
		}
    	
    	return false;
    }
    
    /**
	 * Check if EBS supports transaction log
	 * 
	 * @return true if the server reported a transaction log.
	 */
    public boolean hasLog()
    {
    	return _hasLog;
    }
}
