/*
 * Wraps one EBS server connection for the GUI. Connection settings live in ServerDetails, while
 * keys, switches and the active configuration are fetched on demand and cached until disconnect
 * clears them. Each key-changing operation forwards to the server and then calls refreshKeys,
 * which refetches the container, applies the configured sort and posts keysChanged to listeners on
 * the Swing event thread. Connect and disconnect notify listeners directly on the calling thread.
 * Separate lock objects guard the cached keys, log and configuration.
 */
package com.zenrivio.ebs.gui;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class ManagedServer
{
  /**
   * Created in the main constructor and never replaced; every server call goes through it.
   */
  private EBS _server = null;
  /**
   * Null means the keys were not yet fetched or were dropped by disconnect, and getKeys then
   * fetches them. Guarded by _keysMutex.
   */
  private EBSKeyContainer _keys = null;
  /**
   * Overwritten by every getLog call, under _logMutex.
   */
  private Vector _log = null;
  /**
   * Cached by getAvailableCommandLineSwitches for the life of a connection; no lock guards it.
   */
  private Vector _switches = null;
  /**
   * Every iteration over and change to this vector synchronizes on the vector itself.
   */
  private Vector _listeners = new Vector();
  private Object _keysMutex = new Object();
  private Object _logMutex = new Object();
  private boolean _isConnected = false;
  private ServerDetails _details;
  /**
   * Null until first requested or after disconnect; guarded by _activeConfMutex.
   */
  private EBSConf _activeConf;
  private Object _activeConfMutex;

  public ManagedServer(GUIMain main, Element serverQueryData)
  {
    throw new InternalError("incomplete work");
  }

  /**
   * Builds the EBS client from the main window's XML engine and fills a fresh ServerDetails. No
   * connection is made until connect is called.
   */
  public ManagedServer(GUIMain main, String desc, String host, int port, String username, String domain, Date lastConnected)
  {
    _server = new EBS(main.getXMLEngine());
    _details = new ServerDetails();
    _details._desc = desc;
    _details._hostname = host;
    _details._username = username;
    _details._port = port;
    _details._domain = domain;
    _details._lastConnected = lastConnected;
    _listeners = new Vector();
    _activeConf = null;
    _activeConfMutex = new Object();
  }

  /**
   * Copies each field of the given details into a new ServerDetails, so later edits to the passed
   * object's fields don't change this server. The Date reference itself is shared.
   */
  public ManagedServer(GUIMain main, ServerDetails details)
  {
    this(main, details._desc, details._hostname, details._port, details._username, details._domain, details._lastConnected);
  }

  public ServerDetails getServerDetails()
  {
    return _details;
  }

  public boolean isConnected()
  {
    return _isConnected;
  }

  /**
   * If the server call throws, nothing below it runs, so the connected flag, the timestamp and the
   * listeners stay unchanged.
   */
  public void connect(String password, int timeout) throws GUICommException, GUIAuthException, GUIFormatException, GUIRequestFailedException
  {
    _server.connect(_details._hostname, _details._port, _details._username, password, _details._domain, timeout);

    _isConnected = true;
    _details._lastConnected = Calendar.getInstance().getTime();

    // Listeners run synchronously on this thread while the listener lock is held.
    // NodeServer.connected, for example, builds child nodes and may fetch keys through getKeys
    // before connect returns.
    synchronized (_listeners)
    {
      for (int i = 0; i < _listeners.size(); i++)
      {
        ((ManagedServerListener)_listeners.get(i)).connected();
      }
    }
  }

  /**
   * Drops every cache after closing the connection, so the next getKeys, getActiveConfiguration or
   * getAvailableCommandLineSwitches call fetches fresh data.
   */
  public void disconnect()
  {
    _server.disconnect();

    _isConnected = false;
    _keys = null;
    _log = null;
    _switches = null;
    _activeConf = null;

    synchronized (_listeners)
    {
      for (int i = 0; i < _listeners.size(); i++)
      {
        ((ManagedServerListener)_listeners.get(i)).disconnected();
      }
    }
  }

  /**
   * Copies the "Sort" string and the "Reverse" Boolean from the configuration into the cached key
   * container; it does nothing while no container is cached.
   */
  private void setKeyContainerComparator(EBSKeyContainer container, EBSConf ebsconf)
  {
    if (_keys != null)
    {
      _keys.setComparatorString((String)ebsconf.getValue("Sort"));
      _keys.setComparatorReverse((Boolean)ebsconf.getValue("Reverse"));
    }
  }

  /**
   * Refetches keys while holding the keys lock, then reads the sort settings through
   * getActiveConfiguration, which may itself fetch the configuration. The configuration lock is
   * therefore taken inside the keys lock. Listener notification is only posted here, not run,
   * before returning.
   */
  private void refreshKeys() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    synchronized (_keysMutex)
    {
      _keys = _server.getKeys();
      this.setKeyContainerComparator(_keys, this.getActiveConfiguration());
    }

    updateKeyListeners();
  }

  private void refreshLog() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    synchronized (_logMutex)
    {
      _log = _server.getLog();
    }
  }

  /**
   * Replaces the cached configuration, reapplies its sort settings to any cached keys, then posts
   * keysChanged so key views redraw in the new order.
   */
  private void refreshConf() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    synchronized (_activeConfMutex)
    {
      _activeConf = _server.getConfiguration();
    }
    setKeyContainerComparator(_keys, this.getActiveConfiguration());

    updateKeyListeners();
  }

  /**
   * Duplicate registrations are refused and only reported on standard error, so each listener
   * receives each event once.
   */
  public void addListener(ManagedServerListener listener)
  {
    synchronized (_listeners)
    {
      if (!_listeners.contains(listener))
      {
        _listeners.add(listener);
      }
      else
      {
        System.err.println("INTERNAL ERROR: addListener with an already added listener");
      }
    }
  }

  /**
   * Removing a listener that was never registered changes nothing and only prints a message.
   */
  public void removeListener(ManagedServerListener listener)
  {
    synchronized (_listeners)
    {
      if (!_listeners.remove(listener))
      {
        System.err.println("INTERNAL ERROR: removeListener with a non-existent listener: " + listener);
      }
    }
  }

  /**
   * The task reads _keys when it runs, not when it is posted, so several queued tasks all deliver
   * the container that is current at that moment.
   */
  private void updateKeyListeners()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        synchronized (_listeners)
        {
          for (int i = 0; i < _listeners.size(); i++)
          {
            ((ManagedServerListener)_listeners.get(i)).keysChanged(_keys);
          }
        }
      }
    });
  }

  public EBS getServer()
  {
    return _server;
  }

  public boolean hasLicense()
  {
    return _server.hasLicense();
  }

  /**
   * Fetches only on first use or after disconnect; later calls return the cached container without
   * a server round trip.
   */
  public EBSKeyContainer getKeys() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    EBSKeyContainer keys;
    synchronized (_keysMutex)
    {
      if (_keys == null)
      {
        refreshKeys();
      }
      keys = _keys;
    }

    return keys;
  }

  /**
   * refreshConf runs while this lock is held, which works because Java monitors are reentrant.
   * Callers receive the result of clone(), not the cached object itself.
   */
  public EBSConf getActiveConfiguration() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    synchronized (_activeConfMutex)
    {
      if (_activeConf == null)
      {
        refreshConf();
      }
      // return clone
      return (EBSConf)_activeConf.clone();
    }
  }

  /**
   * Unlike keys, the log is refetched on every call; the field only holds the latest result.
   */
  public Vector getLog() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    Vector log;
    synchronized (_logMutex)
    {
      refreshLog();
      log = _log;
    }

    return log;
  }

  /**
   * Reads the cached container directly, without fetching or locking, so the keys must already
   * have been loaded by getKeys or a refresh.
   */
  public EBSKey getKeyByID(String id)
  {
    return _keys.getByID(id);
  }

  /**
   * Like the other key-changing methods below, this forwards to the server and then refetches the
   * whole key container, which posts keysChanged. If the server call throws, no refresh happens.
   */
  public void removeKey(EBSKey key, String passphrase) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.removeKey(key, passphrase);

    refreshKeys();
  }

  public void generateNewKeyPair(String name, int size, String keyType, String passphrase, String cipher, boolean signOnly, EBSKey adk, Date expiryDate) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.generateNewKeyPair(name, size, keyType, passphrase, cipher, signOnly, adk, expiryDate);

    refreshKeys();
  }

  public void generateSubkey(EBSKey key, String passphrase, int subkeySize, Date startDate, Date expiryDate) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.generateSubkey(key, passphrase, subkeySize, startDate, expiryDate);

    refreshKeys();
  }

  public void signKey(EBSKey signedKey, EBSKey signingKey, String sigType, String regExp, String passphrase, int depth, Date expiryDate) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.signKey(signedKey, signingKey, sigType, regExp, passphrase, depth, expiryDate);

    refreshKeys();
  }

  public int entropyNeededKeyPair(String alg, int length) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    return _server.entropyNeededKeyPair(alg, length);
  }

  public int entropyNeededSubkey(EBSKey key, int length) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    return _server.entropyNeededSubkey(key, length);
  }

  public int supplyEntropy(byte[] entropy, int length) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    return _server.supplyEntropy(entropy, length);
  }

  /**
   * Fills a buffer of length bytes from SecureRandom; when length is zero or negative, no buffer
   * is made and null is sent.
   */
  public int supplyEntropy(int length, int needed) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    byte[] entropy = null;
    if (length > 0)
    {
      entropy = new byte[length];
      (new SecureRandom()).nextBytes(entropy);
    }

    // The server receives needed, not length, as the amount of entropy needed.
    return _server.supplyEntropy(entropy, needed);
  }

  public void updateKeys() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    refreshKeys();
  }

  /**
   * Refreshes keys before returning the server's result, so listeners already see the imported
   * keys.
   */
  public int importKey(byte[] fileBytes, int fileLength, boolean x509, boolean withPrivate) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    int result = _server.importKey(fileBytes, fileLength, x509, withPrivate);
    refreshKeys();
    return result;
  }

  public byte[] exportKey(EBSKey key, boolean armor, boolean withPrivate, String exportFormat) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    return _server.exportKey(key, armor, withPrivate, exportFormat);
  }

  public byte[] exportPhotoID(EBSKey key) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    return _server.exportPhotoID(key);
  }

  public void addUserID(EBSKey key, String userID, String passphrase) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.addUserID(key, userID, passphrase);
    refreshKeys();
  }

  public void removeUserID(EBSKey key, EBSUserID id) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.removeUserID(key, id);
    refreshKeys();
  }

  public void revokeKey(EBSKey key, EBSKey revoker, String passphrase) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.revokeKey(key, revoker, passphrase);
    refreshKeys();
  }

  /**
   * After sending, the configuration is refetched from the server rather than caching the passed
   * object.
   */
  public void setConfiguration(EBSConf conf) throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    _server.setConfiguration(conf);
    refreshConf();
  }

  /**
   * Fetched once per connection; disconnect resets it to null.
   */
  public Vector getAvailableCommandLineSwitches() throws GUIRequestFailedException, GUICommException, GUIFormatException
  {
    if (_switches == null)
    {
      _switches = _server.getAvailableCommandLineSwitches();
    }
    return _switches;
  }

  public String getPlatform()
  {
    return _server.getPlatform();
  }

  public boolean isLocalServer()
  {
    return _server.isLocalServer();
  }

  public boolean hasLog()
  {
    return _server.hasLog();
  }

  public String toString()
  {
    return _server.toString();
  }

  /**
   * Serializable connection settings whose package-private fields are read and set directly by
   * ManagedServer.
   */
  static class ServerDetails implements Serializable
  {
    String _desc;
    String _hostname;
    String _username;

    int _port;
    String _domain;
    Date _lastConnected;

    /**
     * Concatenates description, username, hostname and domain with no separators; the port and the
     * last-connected time are not part of it.
     */
    String GetSignature()
    {
      return _desc + _username + _hostname + _domain;
    }

    /**
     * The domain and a backslash are prefixed only when the domain is non-empty: domain "CORP",
     * user "admin" and host "srv1" give "CORP\admin@srv1", while an empty domain gives
     * "admin@srv1".
     */
    String getUsernameAndHost()
    {
      StringBuffer usernameAndHost = new StringBuffer();
      if (_domain.length() != 0)
      {
        usernameAndHost.append(
            _domain + "\\");
      }
      usernameAndHost.append(
          _username + "@" + _hostname);
      return usernameAndHost.toString();
    }
  }
}
