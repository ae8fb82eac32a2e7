/*
 * Shows one key in a tabbed pane, with tabs for general details, user IDs, signatures and ADKs,
 * plus revokers and subkeys for keys that are not RSA legacy keys. Each tab is an IKeyPanel that
 * redraws from the current key and server in updateKeyPanels. When a key is given, the panel
 * registers as a server listener, and keysChanged swaps in the new copy of the same key by short
 * ID and refreshes every tab. The static helpers build status and size text for a key.
 */
package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PanelKey 
	extends JPanel
	implements ManagedServerListener
{
	private ManagedServer _server;
	
	private EBSKey _key;
	private JTabbedPane _tabbedPane;
	private IKeyPanel _panelGeneral;
	private IKeyPanel _panelUserIDs;
	private IKeyPanel _panelSigs;
	private IKeyPanel _panelSubkeys;
	private IKeyPanel _panelRevokers;
	private IKeyPanel _panelADKs;

	public PanelKey(
		GUIMain guiMain,
		ManagedServer server,
		EBSKey key,
		boolean init
		)
	{
		_panelGeneral	= new PanelKeyGeneral(init);
		_panelUserIDs	= new PanelKeyUserIDs(guiMain);
		_panelSigs		= new PanelKeySigs();
		_panelSubkeys	= new PanelKeySubkeys(guiMain);
		_panelRevokers	= new PanelKeyRevokers();
		_panelADKs		= new PanelKeyADKs();
		
		_tabbedPane = new JTabbedPane();
		_tabbedPane.addTab("General", (Component) _panelGeneral);
		
		// Taken while only the General tab exists, then used as both the minimum and preferred
		// size, so the pane is sized to the General tab rather than to the later tabs.
		Dimension dim = _tabbedPane.getPreferredSize();

		_tabbedPane.addTab("User ID's", (Component) _panelUserIDs);
		_tabbedPane.addTab("Signatures", (Component) _panelSigs);
		_tabbedPane.addTab("ADK's", (Component) _panelADKs);

		// With a null key, _server and _key stay null, no tab is filled and no listener is added,
		// so getManagedServer returns null.
		if (key != null)
		{
			_server = server;
			_key = key;

			if (!EBSKey.isRSALegacyKey(key))
			{
				_tabbedPane.addTab("Revokers", (Component) _panelRevokers);
				_tabbedPane.addTab("Subkeys", (Component) _panelSubkeys);
			}				

			updateKeyPanels();
			_server.addListener(this);
		}
		
		this.setLayout(new BorderLayout());
		_tabbedPane.setMinimumSize(dim);
		_tabbedPane.setPreferredSize(dim);
		
		this.add(_tabbedPane);
	}

	/**
	 * Disabled, revoked and expired are joined with ", ", for example "Revoked, Expired"; empty
	 * when none of them applies.
	 */
	static public String getStatusString(EBSKey key)
	{
		Vector statusStrings = new Vector();
		if (key.isDisabled()) statusStrings.add("Disabled");
		if (key.isRevoked()) statusStrings.add("Revoked");
		if (key.isExpired()) statusStrings.add("Expired");
		StringBuffer status = new StringBuffer();
		for (int i = 0; i < statusStrings.size(); i++)
			status.append((i > 0 ? ", " : "") + statusStrings.get(i));
		return status.toString();
	}

	static public String getSizeString(EBSKey key)
	{
		StringBuffer result = new StringBuffer();

		// Keys that are not EBSRSAKey, and RSA keys whose version is "RSA4" in any letter case,
		// show the first subkey's size before the key size, as in "2048/1024". Other RSA keys, and
		// keys without subkeys, show just the key size.
		if (!(key instanceof EBSRSAKey))
		{
			Vector subKeys = key.getSubKeys();
			
			if (subKeys.size() > 0)
			{
				EBSSubKey subKey = (EBSSubKey) subKeys.get(0);
				result.append(subKey.getSize() + "/");
			}
		}
		else
		{
			if (((EBSRSAKey) key).getVersion().equalsIgnoreCase("RSA4"))
			{
				Vector subKeys = key.getSubKeys();
				
				if (subKeys.size() > 0)
				{
					EBSSubKey subKey = (EBSSubKey) subKeys.get(0);
					result.append(subKey.getSize() + "/");
				}
			}	
		}			
		
		result.append(key.getSize());
				
		return result.toString();
	}

	public ManagedServer getManagedServer()
	{
		return _server;
	}
	
	private void updateKeyPanels()
	{
		int count = _tabbedPane.getTabCount();
		
		for (int i = 0; i < count; i++)
		{
			// Every tab component must be an IKeyPanel, or this cast fails.
			IKeyPanel keyPanel = (IKeyPanel) _tabbedPane.getComponent(i);
			keyPanel.updateView(_key, _server);
		}			
	}
	
	//
	// ManagedServerListener implementation:
	//
	
	public void connected()
	{
	}

	public void disconnected()
	{
	}
	
	public void keysChanged(EBSKeyContainer keys)
	{
		String keyIDShort = _key.getIDShort();
		
		// If the new container lacks this short ID, the old key is kept and the tabs are not
		// refreshed.
		if (keys.contains(keyIDShort))
		{
			_key = keys.getByID(keyIDShort);
			updateKeyPanels();
		}
	}
}
