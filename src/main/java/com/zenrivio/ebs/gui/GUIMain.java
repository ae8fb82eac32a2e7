/*
 * Runs the server administration window: a tree of managed servers on the left and, on the right,
 * a panel for whichever tree node is selected, with menus and pop-up menus built from one shared
 * set of Action objects. The constructor builds the actions, the tree model, the split pane and
 * the menus, restores the window geometry and then loads the saved server entries through
 * doServerAddUI. A tree selection change goes through valueChanged, which picks or caches the
 * right-hand panel and then publishes the new selection to the registered status listeners.
 * Adding, opening, editing, closing and removing a server send ManagedServerEvents through that
 * same listener list. Opening connects on a worker thread, and a successful connect hands its UI
 * work back to the event thread. shutdown saves the window state, closes the servers, rewrites the
 * server list and syncs the configuration before disposing of the frame.
 */
package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class GUIMain extends JFrame implements TreeSelectionListener {

    /**
     * UI style values. main stores one under "UIStyle" in the configuration and passes it to
     * UITheme; the decorated style is written as the default when none has been saved.
     */
    public static final Integer UISTYLE_DECORATED = new Integer(0);
    public static final Integer UISTYLE_PLAIN = new Integer(1);

    private GUISplitPane _splitPane;
    /**
     * The order of this list must match the order of the NodeServer children under _root.
     * doServerAddUI inserts each node at index size() before appending, and doServerRemove uses
     * one index for both the list and the tree child.
     */
    Vector _managedServers; //elements are of type ManagedServer
    private EBSXMLEngine _xmlEngine;
    private JTree _tree;
    private NodeServers _root;
    private GUITreeModel _treeModel;
    private GUIConfiguration _conf;
    /**
     * All three maps are filled by connectUpdateUI and emptied by doServerClose. A keys panel
     * exists only for a server with a license, and a log panel only for a server where hasLog is
     * true, so lookups can return null.
     */
    private HashMap _keysPanels; //keyed by ManagedServer
    private HashMap _confPanels;
    private HashMap _logPanels;

    // associates the panel for the server/key/conf/log switched by the tree
    // view, with the TreeNode over which they were activated
    private WeakHashMap _panelCache;
    /**
     * Created on first use by getInitialPanel and shown whenever the root node is selected; the
     * constructor also registers it as a status listener.
     */
    private StartPage _initialPanel;

    /**
     * Sits at the right end of the menu bar. onBeginTransaction and onEndTransaction switch its
     * icon between "traffic" and "server.connected", and the menu bar border draws a divider next
     * to it based on its width.
     */
    JLabel _trafficIndicator;

    /**
     * Set by each constructor call, so getMainWindow returns the most recently built frame, or
     * null before any frame exists.
     */
    private static GUIMain _mainWindow;

    private ActionServerAdd _actionServerAdd;
    private ActionServerEdit _actionServerEdit;
    private ActionServerRemove _actionServerRemove;
    ActionServerOpen _actionServerOpen;
    private ActionServerClose _actionServerClose;
    private ActionServerCloseAll _actionServerCloseAll;
    private ActionExit _actionExit;
    private ActionPreferences _actionPreferences;
    private ActionLogExport _actionLogExport;
    private ActionRefreshLog _actionRefreshLog;
    ActionKeyGen _actionKeyGen;
    ActionKeyRemove _actionKeyRemove;
    ActionKeySign _actionKeySign;
    ActionKeyExport _actionKeyExport;
    ActionKeyImport _actionKeyImport;
    ActionKeyUpdate _actionKeyUpdate;
    ActionSubkeyGen _actionSubkeyGen;
    ActionKeyEditAddUserID _actionKeyEditAddUserID;
    ActionKeyEditRemoveUserID _actionKeyEditRemoveUserID;
    ActionKeyEditRevoke _actionKeyEditRevoke;
    ActionExportPhotoID _actionExportPhotoID;

    /**
     * One shared mutable instance. setSelection overwrites its fields and sends this same object
     * in every SelectionChangedEvent, so listeners see later changes if they keep a reference to
     * it.
     */
    private GUISelectionStatus _selectionStatus = new GUISelectionStatus();
    /**
     * Listeners are notified in the order they registered; addStatusListener rejects duplicates.
     */
    private Vector _statusListeners;

    /**
     * Construction order matters. The split pane must exist before RestoreWindowState sets its
     * divider, the tree must exist before servers are loaded because doServerAddUI selects nodes,
     * and the start page is registered as a listener only after loading. It therefore gets no
     * load-time SERVER_ADDED events and is rendered once by Update instead.
     */
    public GUIMain(GUIConfiguration configuration) {
        super("E-Business Server Administration & Operation");

        // Assigned first so that getMainWindow already returns this frame while the rest of the
        // constructor runs.
        _mainWindow = this;

        // If the resource is missing, GetIcon gives null and the frame keeps its default icon.
        ImageIcon icon = GUIResourceManager.GetIcon("main");
        if (icon != null)
            setIconImage(icon.getImage());
        
        _conf = configuration;
        _xmlEngine = new EBSXMLEngine();

        _keysPanels = new HashMap();
        _confPanels = new HashMap();
        _logPanels = new HashMap();
        _panelCache = new WeakHashMap();
        _managedServers = new Vector();
        _statusListeners = new Vector();

        //process application closing
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Because the default close operation does nothing, closing the window goes only through
        // shutdown, which saves state and configuration before dispose.
        this.addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    shutdown();
                }
            }
        );

        _actionServerAdd = new ActionServerAdd();
        _actionServerEdit = new ActionServerEdit();
        _actionServerRemove = new ActionServerRemove();
        _actionServerOpen = new ActionServerOpen();
        _actionServerClose = new ActionServerClose();
        _actionServerCloseAll = new ActionServerCloseAll();
        _actionExit = new ActionExit();
        _actionPreferences = new ActionPreferences();
        _actionLogExport = new ActionLogExport();
        // This is the only action here that takes the frame, because this static nested class
        // reads _logPanels through it.
        _actionRefreshLog = new ActionRefreshLog(this);
        _actionKeyGen = new ActionKeyGen();
        _actionKeyRemove = new ActionKeyRemove();
        _actionKeySign = new ActionKeySign();
        _actionKeyExport = new ActionKeyExport();
        _actionKeyImport = new ActionKeyImport();
        _actionKeyUpdate = new ActionKeyUpdate();
        _actionSubkeyGen = new ActionSubkeyGen();
        _actionKeyEditAddUserID = new ActionKeyEditAddUserID();
        _actionKeyEditRemoveUserID = new ActionKeyEditRemoveUserID();
        _actionKeyEditRevoke = new ActionKeyEditRevoke();
        _actionExportPhotoID = new ActionExportPhotoID();

        //create the tree view
        _treeModel = new GUITreeModel(null);
        // The model is created without a root because the root node needs a reference to the model
        // when it is built; the root is attached right after.
        _root = new NodeServers(_treeModel);
        _treeModel.setRoot(_root);

        GUITreeView treeView = new GUITreeView("Server View", _treeModel);
        _tree = treeView.GetTreeCtrl();
        // This frame handles selection changes. The mouse adapter adds context menus, selection on
        // right-press and double-click to open a server.
        _tree.addTreeSelectionListener(this);
        _tree.addMouseListener(new GUITreeMouseAdapter(this));

        StartPage rightPanel = getInitialPanel();

        //split main window area into two panels
        _splitPane = new GUISplitPane(treeView, rightPanel); 
        this.setContentPane(_splitPane);

        JMenuBar menuBar = new JMenuBar();
        // The border also draws a vertical shadow line just left of the traffic indicator. For
        // example, with x 0, a bar 800 wide and an indicator 20 wide, the line is at x = 800 - 20
        // - 3 = 777 and runs from the top to h-2. The null check covers painting that happens
        // before the indicator is created.
        menuBar.setBorder(new EtchedBorder() {
            public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                super.paintBorder(c, g, x, y, w, h);
                if (_trafficIndicator != null) {
                    Dimension s = _trafficIndicator.getSize();
                    g.setColor(getShadowColor(c));
                    g.drawLine(x+w-s.width-3, y, x+w-s.width-3, y+h-2);
                }
            }
        });
        this.setJMenuBar(menuBar);

        //build server menu
        JMenu serverMenu = new JMenu("Server");
        serverMenu.setMnemonic(KeyEvent.VK_S);
        menuBar.add(serverMenu);
        // The Server menu holds the per-server actions, a separator, the add and close-all
        // actions, another separator and Exit. The null entries in getServerActions become extra
        // separators.
        fillMenuItems(serverMenu, getServerActions());
        serverMenu.addSeparator();
        fillMenuItems(serverMenu, getServersActions());
        serverMenu.addSeparator();
        serverMenu.add(new JMenuItem(_actionExit));

        //build keys menu
        JMenu keysMenu = new JMenu("Keys");
        keysMenu.setMnemonic(KeyEvent.VK_K);
        menuBar.add(keysMenu);
        fillMenuItems(keysMenu, getKeysActions());
        keysMenu.addSeparator();
        fillMenuItems(keysMenu, getKeyActions());

        //build tools menu
        JMenu toolsMenu = new JMenu("Tools");
        toolsMenu.setMnemonic(KeyEvent.VK_T);
        menuBar.add(toolsMenu);
        toolsMenu.add(new JMenuItem(_actionPreferences));

        //build help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(helpMenu);
        JMenuItem aboutItem = new JMenuItem("About...");
        aboutItem.setMnemonic(KeyEvent.VK_A);
        aboutItem.addActionListener(
                new ActionListener() {
            public void actionPerformed(ActionEvent e) { doHelpAbout(); }
        });
        helpMenu.add(aboutItem);

        //build traffic light
        menuBar.add(Box.createHorizontalGlue());
        _trafficIndicator = new JLabel();
        _trafficIndicator.setOpaque(true);
        _trafficIndicator.setBackground(Color.white);
        _trafficIndicator.setBorder(new EmptyBorder(1,1,1,1));
        _trafficIndicator.setIcon(GUIResourceManager.GetIcon("server.connected"));
        menuBar.add(_trafficIndicator);

        // set up window with specified settings
        RestoreWindowState();

        //load server list from the configuration
        Vector serversDetails = _conf.getServersDetails();
        // doServerAddUI silently drops any entry whose description matches one already loaded.
        // Each add selects its new node, so the selection is moved back to the root afterwards.
        for (int i=0; i < serversDetails.size(); i++) {
            ManagedServer.ServerDetails details = (ManagedServer.ServerDetails) serversDetails.get(i);
            ManagedServer server = new ManagedServer(this, details);
            doServerAddUI(server);
        }

        setTreeSelection(_root);

        // Renders the server list once, because the page was not listening while the servers above
        // were added.
        _initialPanel.Update();
        addStatusListener(_initialPanel);
    }

    //////////////////////////////////////////////////////////////////////////

    EBSXMLEngine getXMLEngine() {
        return _xmlEngine;
    }

    /**
     * Stored and read back through the configuration, which is why it is Serializable. When a
     * saved instance exists, RestoreWindowState expects all three fields to be set.
     */
    static class WindowState implements Serializable
    {
        public Rectangle rect = null;
        public Integer splitterPos = null;
        public Integer extendedState = null;
    }

    /**
     * With no saved state, the window gets 640x480 at the origin and a divider at 200. Otherwise
     * the saved bounds, divider position and extended state are applied in that order, with the
     * extended state last so that maximizing works on top of the restored bounds.
     */
    private void RestoreWindowState()
    {
    	WindowState ws = _conf.getWindowState();
    	if (ws == null)
    	{
    		this.setBounds(new Rectangle(0,0,640,480));
			_splitPane.setDividerLocation(200);
    	}
    	else
    	{
    		this.setBounds(ws.rect);
			_splitPane.setDividerLocation(ws.splitterPos.intValue());
			this.setExtendedState(ws.extendedState.intValue());
    	}
    }

    public static GUIMain getMainWindow() {
        return _mainWindow;
    }

    /**
     * The extended state and divider position are read first, then the frame is reset to NORMAL,
     * and only then are the bounds taken. The reset would otherwise affect the values recorded.
     */
    private void SaveWindowState()
    {
    	WindowState ws = new WindowState();
		// Only an exact ICONIFIED value is replaced by NORMAL, so a minimized window is not
		// restored minimized. A combined state such as iconified plus maximized is not equal to
		// ICONIFIED and is saved as it is.
		ws.extendedState = new Integer(getExtendedState() == JFrame.ICONIFIED ?
			Frame.NORMAL : getExtendedState());
			ws.splitterPos = new Integer(_splitPane.getDividerLocation());
		setExtendedState(Frame.NORMAL);
		ws.rect = getBounds();
		_conf.saveWindowState(ws);
    }

    GUIConfiguration getConfiguration() {
        return _conf;
    }
    
    /**
     * Called from worker threads such as the one in doServerOpen, so the changes are posted to the
     * event thread. Disabling the frame blocks input until the matching onEndTransaction
     * re-enables it.
     */
    public void onBeginTransaction() {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    _trafficIndicator.setIcon(GUIResourceManager.GetIcon("traffic"));
                    setEnabled(false);
                }
            }
        );
    }

    public void onEndTransaction() {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    _trafficIndicator.setIcon(GUIResourceManager.GetIcon("server.connected"));
                    setEnabled(true);
                }
            }
        );
    }

    /**
     * Exact, case-sensitive comparison of descriptions; doServerAddUI uses it to keep descriptions
     * unique when adding.
     */
    boolean serverExists(String description) {
        for (int i=0; i < _managedServers.size(); i++) {
            ManagedServer server = (ManagedServer) _managedServers.get(i);
            if (server.getServerDetails()._desc.equals(description))
                return true;
        }
        return false;
    }

    /**
     * The fields are read only when the dialog reports it ended OK; a cancelled dialog changes
     * nothing. Duplicate descriptions are dropped later in doServerAddUI.
     */
    void doServerAdd() {
        DialogServerEdit dsa = new DialogServerEdit(this, null);
        dsa.show();

        if (dsa.getEndedOK()) {
            String desc = dsa.getDescription();
            String host = dsa.getServer();
            int port = dsa.getPort();
            String userName = dsa.getUserName();
            String domain = dsa.getDomain();

            doServerAddUI(new ManagedServer(this, desc, host, port, userName, domain, null));
        }
    }

    /**
     * The server panel is created before the node is selected, because selecting the node fires
     * valueChanged, which looks that panel up. The node is inserted at index size() before the
     * server is appended, which keeps the tree index equal to the list index, and the SERVER_ADDED
     * event is sent last.
     */
    void doServerAddUI(ManagedServer server) {
        if (serverExists(server.getServerDetails()._desc)) {
            //server with that name already existing
            return;
        }

        // make sure the server's panel exists
        GUIServerPanel.getPanelForServer(server);
        NodeServer node = new NodeServer(_treeModel, server);

        _treeModel.insertNodeInto(node, _root, _managedServers.size());
        setTreeSelection(node);

        _managedServers.add(server);
        refreshStatusListeners(new ManagedServerEvent(server, ManagedServerEvent.SERVER_ADDED));
    }

    /**
     * Connects off the event thread and brackets the work with the traffic indicator and frame
     * disabling. After success, panels are built and SERVER_CONNECTED is sent on the event thread.
     * After a GUIException, an error is shown and doServerClose is called, which does nothing
     * unless the server ended up connected.
     */
    void doServerOpen(final ManagedServer server, final String password) {
        new Thread() {
            public void run() {
                onBeginTransaction();
                try {
                    server.connect(password, 300000);
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                connectUpdateUI(server);
                                refreshStatusListeners(new ManagedServerEvent(server, ManagedServerEvent.SERVER_CONNECTED));
                            }
                        });
                } catch (GUIException ge) {
                    JOptionPane errPane = new JOptionPane("An error occured getting information from server:\n\n"
                                    + ge.getMessage(), JOptionPane.ERROR_MESSAGE) {
                        // Makes the option pane wrap the message at 80 characters per line.
                        public int getMaxCharactersPerLineCount(){ return 80; }
                    };
                    JDialog errDialog = errPane.createDialog(GUIMain.getMainWindow(), "Error getting information");
                    errDialog.show();

                    doServerClose(server);
                }
                onEndTransaction();
            }
        }.start();
    }

    /**
     * Returns at once for a server that is not connected, so repeated calls have no effect. pk is
     * null when the server has no license, which is why it is unregistered only when hasLicense
     * holds, while the configuration panel is always unregistered. Selection returns to the root
     * so no panel of the closed server stays on screen.
     */
    void doServerClose(ManagedServer server) {
        if (!server.isConnected())
            return;

        server.disconnect();

        PanelKeys pk = (PanelKeys)_keysPanels.remove(server);
        PanelConf pc = (PanelConf)_confPanels.remove(server);
        _logPanels.remove(server);
        if (server.hasLicense())
            server.removeListener(pk);
        server.removeListener(pc);
        
        refreshStatusListeners(new ManagedServerEvent(server, ManagedServerEvent.SERVER_DISCONNECTED));
        setTreeSelection(_root);
    }

    void doServerEdit(ManagedServer server) {
        // The existing ServerDetails object is changed in place, so the tree node and the start
        // page show the new values from that same object once they refresh.
        DialogServerEdit dse = new DialogServerEdit(this, server.getServerDetails());
        dse.show();

        if (dse.getEndedOK()) {
            ManagedServer.ServerDetails sd = server.getServerDetails();
            sd._desc = dse.getDescription();
            sd._hostname = dse.getServer();
            sd._port = dse.getPort();
            sd._username = dse.getUserName();
            sd._domain = dse.getDomain();
            refreshStatusListeners(new ManagedServerEvent(server, ManagedServerEvent.SERVER_EDITED));
        }
    }

    /**
     * Finds the server by identity. The same index i removes both the list entry and the tree
     * child under _root, which relies on their orders matching. The server is closed first so its
     * panels and listeners are released. A server that is not in the list causes no change.
     */
    void doServerRemove(ManagedServer server) {
        for (int i=0; i < _managedServers.size(); i++) {
            if (_managedServers.get(i) == server) {
                doServerClose(server);
                _managedServers.remove(i);

                NodeServer.removeNodeForServer(server);

                GUIServerPanel.removePanelForServer(server);

                _treeModel.removeNodeFromParent((MutableTreeNode) _treeModel.getChild(_root, i));
                refreshStatusListeners(new ManagedServerEvent(server, ManagedServerEvent.SERVER_REMOVED));
                setTreeSelection(_root);
                break;
            }
        }
    }

    /**
     * Runs on the event thread after a successful connect. It always builds the configuration
     * panel; it builds the keys panel only with a license (otherwise it shows a warning) and the
     * log panel only when hasLog is true. It then selects the server node so valueChanged shows
     * that server's panel. A GUIException here reports the error and disconnects the server.
     */
    final void connectUpdateUI(ManagedServer server) {
        try {
            PanelConf pc = new PanelConf(this, server);
            server.addListener(pc);
            _confPanels.put(server, pc);

            if (!server.hasLicense()) {
                JOptionPane.showMessageDialog(this,
                    "The specified server has no license file specified, or\n"+
                    "a license file could not be read.\n\n"+
                    "Key-related operations will not be available.\n\n"+
                    "Please use the configuration panels in order to specify a valid\n"+
                    "license file.",
                    "License file problem",
                    JOptionPane.WARNING_MESSAGE);
            } else {
                PanelKeys pk = new PanelKeys(server, this);
                _keysPanels.put(server, pk);
            }
            
            if (server.hasLog()) {
                PanelLog pl = new PanelLog(this, server);
                _logPanels.put(server, pl);
            }
            
            setTreeSelection(NodeServer.getNodeForServer(server));
        } catch (GUIException ge) {
            JOptionPane errPane = new JOptionPane("An error occured getting information from server:\n\n"
                            + ge.getMessage(), JOptionPane.ERROR_MESSAGE) {
                public int getMaxCharactersPerLineCount(){ return 80; }
            };
            JDialog errDialog = errPane.createDialog(this, "Error getting information");
            errDialog.show();
            
            ge.printStackTrace();
            
            server.disconnect();
        }
    }

    int getServersCount() {
        return _managedServers.size();
    }

    /**
     * Counts by scanning every managed server, so the result always reflects the current
     * connection states.
     */
    int getConnectedServersCount() {
        int count = 0;
        for (int i=0; i < _managedServers.size(); i++) {
            ManagedServer server = (ManagedServer) _managedServers.get(i);
            if (server.isConnected()) count++;
        }
        return count;
    }

    void doHelpAbout() {
        JOptionPane.showMessageDialog(this,
                "E-Business Server Administration & Operation Version 8.5.0\n" +
                "Copyright \ufffd 2006 McAfee Technology, Inc. All rights reserved.",
                "About", JOptionPane.INFORMATION_MESSAGE, GUIResourceManager.GetIcon("logo.small"));
    }

    /**
     * Order matters: the window state is saved while the frame is still live, connections are
     * closed, the server list is rewritten from the current entries, the configuration is flushed
     * with sync, and only then is the frame disposed.
     */
    void shutdown() {
        SaveWindowState();
        closeAllServers();
        saveServerDetails();
        _conf.sync();
        dispose();
    }
    
    /**
     * Stored entries are cleared before the current servers are written in list order, so removed
     * servers do not remain in the configuration.
     */
    private void saveServerDetails() {
    	_conf.removeAllServerDetails();
    	for (int i=0, size=_managedServers.size(); i < size; i++) {
    		ManagedServer mserv = (ManagedServer) _managedServers.get(i);
    		_conf.saveServerDetails(mserv);
    	}
    }

    void showRequestFailureDialog(GUIException ge) {
        JOptionPane.showMessageDialog(this,
                ge.getMessage(),
                "Command processing error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * doServerClose does not remove entries from _managedServers, so the list stays the same size
     * while this loop runs.
     */
    void closeAllServers() {
        int j;

        for (j = _managedServers.size()-1; j >= 0; j--) {
            doServerClose((ManagedServer) _managedServers.get(j));
        }
    }
    
    /**
     * Clearing first means re-selecting the node that is already selected still fires
     * valueChanged. The clear sends one event with no lead path, which publishes an empty
     * selection, and setting the path sends a second event. makeVisible expands the ancestors of
     * the node.
     */
    public void setTreeSelection(GUITreeNode node) {
        setTreeSelection(new TreePath(node.getPath()));
    }
    
    private void setTreeSelection(TreePath path) {
        _tree.clearSelection();
        _tree.setSelectionPath(path);
        _tree.makeVisible(path);
    }

    /**
     * newComponent starts as the current right-hand panel, so a node type that is not handled
     * keeps the current view; the current size is reused to avoid a layout jump. Keys, key,
     * configuration and log nodes get a NavFrame with a breadcrumb that is cached per node object
     * in _panelCache. setSelection runs even when the lead path is null, which clears the
     * selection.
     */
    public void valueChanged(TreeSelectionEvent e) {
        ManagedServer server = null;
        EBSKey key = null;
        TreePath leadPath = e.getNewLeadSelectionPath();

        if (leadPath != null) {
            Component newComponent = null;
            Component oldComponent = _splitPane.getRightComponent();

            //preserve size of new comp
            newComponent = oldComponent;

            Dimension dim = newComponent.getSize();
            GUITreeNode node = (GUITreeNode) leadPath.getLastPathComponent();
            server = node.getManagedServer();
 
            //set appropriate view of selected node
            if (node instanceof NodeServers) {
            	newComponent = getInitialPanel();
            } else if (node instanceof NodeServer) {
                newComponent = GUIServerPanel.getPanelForServer(server);
            } else if (node instanceof NodeKeys) {
            	// The same node object always gets back the same frame; the wrapped panel is
            	// whichever one was in the map on the first visit.
            	if (_panelCache.containsKey(node)) {
            		newComponent = (Component) _panelCache.get(node);
            	} else {
	                newComponent= new NavFrame(this, (JPanel)_keysPanels.get(server),
	                		leadPath.getParentPath(), node.toString());
	                _panelCache.put(node, newComponent);
            	}
                // For the keys list, the selected key comes from the row chosen in PanelKeys, not
                // from the tree.
                key = ((PanelKeys)_keysPanels.get(server)).getSelectedKey();
            } else if (node instanceof NodeKey) {
                key = ((NodeKey)node).getKey();
            	if (_panelCache.containsKey(node)) {
	                newComponent = (Component) _panelCache.get(node);
	            } else {
	             	// Each key node gets its own PanelKey, built only on the first visit and then
	             	// reused through the cache.
	             	PanelKey pk = new PanelKey(this, server, key, false);
	                newComponent = new NavFrame(this, pk,
	                		leadPath.getParentPath(), node.toString());
	                _panelCache.put(node, newComponent);
	            }
            } else if (node instanceof NodeConfiguration) {
	            if (_panelCache.containsKey(node)) {
	            	newComponent = (Component) _panelCache.get(node);
	            } else {
	                newComponent = new NavFrame(this, (JPanel)_confPanels.get(server),
		                		leadPath.getParentPath(), node.toString());
		            _panelCache.put(node, newComponent);
		        }
            } else if (node instanceof NodeLog) {
                if (_panelCache.containsKey(node)) {
	            	newComponent = (Component) _panelCache.get(node);
	            } else {
	                newComponent = new NavFrame(this, (JPanel)_logPanels.get(server),
		                		leadPath.getParentPath(), node.toString());
		            _panelCache.put(node, newComponent);
		        }
            }

            //unregister the currently displayed component as a server listener (unless it's a per-server panel)
            if (null != newComponent) {
                if (oldComponent != null) {
                    // Panels of the four listed types are shared per server and stay registered
                    // with it. Any other ManagedServerListener that is being replaced is
                    // unregistered from its server.
                    if ((oldComponent instanceof ManagedServerListener) &&
                        !(oldComponent instanceof PanelKeys) &&
                        !(oldComponent instanceof PanelConf) &&
                        !(oldComponent instanceof PanelLog) &&
                        !(oldComponent instanceof GUIServerPanel)) {//crude: empty panels associated with specific items
                        ManagedServerListener msl = (ManagedServerListener)oldComponent;
                        msl.getManagedServer().removeListener(msl);
                    }
                }

                // Gives the new panel the old panel's size before it is shown, so it does not
                // appear at a different size.
                newComponent.setSize(dim);
                _splitPane.setRightComponent(newComponent);
            }
            
        }

        // Tree selection never carries a user ID, so the third argument is always null here.
        setSelection(server, key, null);
    }

    /**
     * Overwrites the shared status, including clearing userid when null is passed, and then
     * notifies every listener synchronously.
     */
    void setSelection(ManagedServer server, EBSKey key, EBSUserID userid) {
        _selectionStatus._server = server;
        _selectionStatus._key = key;
        _selectionStatus._userid = userid;
        refreshStatusListeners(new SelectionChangedEvent(_selectionStatus));
    }

    GUISelectionStatus getSelection() {
        return _selectionStatus;
    }

    /**
     * Listeners are called in registration order on the caller's thread, which is the event thread
     * for tree and menu actions.
     */
    final void refreshStatusListeners(GUIEvent event) {
        for (int i=0; i < _statusListeners.size(); i++) {
            GUIStatusListener listener = (GUIStatusListener) _statusListeners.get(i);
            listener.statusChanged(event);
        }
    }

    /**
     * These arrays are rebuilt on each call but hold the same Action instances, so enabled states
     * are shared by the menu bar and the pop-up menus.
     */
    Action[] getKeyActions() {
        return new Action[] { _actionKeyExport, _actionKeyRemove, _actionKeySign,
            _actionSubkeyGen, _actionKeyEditAddUserID, _actionKeyEditRevoke, _actionExportPhotoID };
    }

    Action[] getServersActions() {
        return new Action[] { _actionServerAdd, _actionServerCloseAll };
    }

    /**
     * Each null entry becomes a separator when passed to fillMenuItems.
     */
    Action[] getServerActions() {
        return new Action[] {  _actionServerOpen, _actionServerClose, null,
            _actionServerEdit, _actionServerRemove, null, _actionLogExport };
    }

    Action[] getKeysActions() {
        return new Action[] { _actionKeyGen, _actionKeyUpdate, _actionKeyImport };
    }

    Action[] getLogActions() {
        return new Action[] { _actionLogExport, _actionRefreshLog };
    }

    /**
     * Two overloads are needed because JMenu and JPopupMenu share no type that declares both
     * add(Action) and addSeparator.
     */
    public void fillMenuItems(JMenu menu, Action[] actions) {
        for (int i=0; i < actions.length; i++) {
            if (actions[i] == null)
                menu.addSeparator();
            else
                menu.add(actions[i]);
        }
    }

    public void fillMenuItems(JPopupMenu menu, Action[] actions) {
        for (int i=0; i < actions.length; i++) {
            if (actions[i] == null)
                menu.addSeparator();
            else
                menu.add(actions[i]);
        }
    }

    /**
     * Builds the pop-up menu from the current tree selection. mousePressed first moves the
     * selection to the row under the pointer, so the menu applies to the clicked node.
     * Configuration nodes reach the else branch, print a message and get no menu.
     */
    private static class GUITreeMouseAdapter extends ContextMenuMouseAdapter {
    	private final GUIMain main; 
    	
    	
    	private GUITreeMouseAdapter(GUIMain main) {
    		this.main = main;
    	}
    	
        @Override
        protected void showContextMenu(MouseEvent e) {
            TreePath path = main._tree.getSelectionPath();
            if (path == null)
                return; //nothing selected

            Object lastPathComp = path.getLastPathComponent();
            Action[] actions = null;

            if (lastPathComp instanceof NodeServers) {
                actions = main.getServersActions();
            } else if (lastPathComp instanceof NodeServer) {
                actions = main.getServerActions();
            } else if (lastPathComp instanceof NodeKeys) {
                actions = main.getKeysActions();
            } else if (lastPathComp instanceof NodeKey) {
                actions = main.getKeyActions();
            } else if (lastPathComp instanceof NodeLog) {
                actions = main.getLogActions();
            } else {
                System.err.println("This is very weird, " + lastPathComp);
            }

            if (actions != null) {
                JPopupMenu cm = new JPopupMenu();
                main.fillMenuItems(cm, actions);

                // The point is translated to the frame's coordinates because the menu is shown on
                // the frame, not on the tree.
                Point p = TranslateEvent(e, main);
                cm.show(main, p.x, p.y);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if ((e.getComponent() == main._tree)) {
                TreePath path = main._tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    main.setTreeSelection(path);
                }
            }
            super.mousePressed(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The base handling of a release runs only when the pointer is over a tree row, so a
            // release over empty space opens no pop-up.
            if (main._tree.getPathForLocation(e.getX(), e.getY()) != null) {
                super.mouseReleased(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double left-click on a disconnected server node opens it and skips the base
            // handling. On a connected server or any other node, the click is passed on unchanged.
            boolean callSuper = true;
            if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1) &&
                (e.getComponent() == main._tree))
            {
                Object lastPathComp = main._tree.getSelectionPath().getLastPathComponent();

                if (lastPathComp instanceof NodeServer) {
                    ManagedServer server = ((NodeServer) lastPathComp).getManagedServer();
                    if (!server.isConnected()) {
                        callSuper = false;
                        main._actionServerOpen.actionPerformed(server);
                    }
                }
            }
            if (callSuper)
                super.mouseClicked(e);
        }
    }

    /**
     * Enabled only when a connected server that has a log is selected. Running it refreshes that
     * server's log panel from _logPanels and shows any GUIException in an error dialog.
     */
    private static class ActionRefreshLog extends GUIStatusAwareAction {
    	private final GUIMain main; 
    	
        public ActionRefreshLog(GUIMain main) {
            super("Refresh Log");
            this.main = main;
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
        }

        public void selectionChanged(GUISelectionStatus status) {
            ManagedServer server = status._server;
            setEnabled((server != null) && server.isConnected() && server.hasLog());
        }

        public void actionPerformed(ActionEvent e) {
        	ManagedServer server = _parent.getSelection()._server;
        	
            try {
                PanelLog plogger = (PanelLog)main._logPanels.get(server);
                plogger.refreshTable();
            } catch (GUIException ge) {
                main.showRequestFailureDialog(ge);
            }
        }
    }
    
    /**
     * Wraps a content panel under an HTML breadcrumb. Each tree path element is a link whose href
     * and text are the node's toString. On a click, the code walks from m_path toward the root and
     * selects the first node whose text matches. For a path A > B > C, clicking "B" tests C, then
     * matches B. If two ancestors have the same text, the one nearest the end wins.
     */
    static class NavFrame extends BasePanel{
    	TreePath m_path;
    	private Color bgColour;
    	
    	final GUIMain main;
    	
        public NavFrame(GUIMain main, JPanel panel, TreePath path, String text) {
        	this.main = main;
        	bgColour = new Color(202,209,186);
        	m_path = path;
        	this.setLayout(new BorderLayout());
            GUIHTMLPane htmlPane = new GUIHTMLPane()
            {
                protected void linkActivated(HyperlinkEvent e) {
                	String desc = e.getDescription();
                	TreePath tp = m_path;
                	while (tp != null)
                	{
                		if (desc.equals(tp.getLastPathComponent().toString()))
                		{
                			NavFrame.this.main.setTreeSelection(tp);
                			break;                			
                		}
                		tp = tp.getParentPath();
                	}
                }

                protected void linkEntered(HyperlinkEvent e) {}
                protected void linkExited(HyperlinkEvent e) {}
            };
            String html = "<html><head><title></title><style>a.val {text-decoration: none; color: blue}</style></head><body>\n" +
				"<table border=\"0\" cellpadding=\"2\" cellspacing=\"0\" style=\"border-collapse: collapse\" width=\"100%\"><tr><td>"+
				"<font face=SansSerif size=\"4\"><b>&nbsp;";
			Object[] pathElems = m_path.getPath();
			for (int i = 0; i < pathElems.length; i++)
			{
				html += "<a class = \"val\" href=\"" + pathElems[i].toString() + "\">" + pathElems[i].toString() + "</a> &gt; ";
			}
			// The current node's text ends the breadcrumb without a link, because it is the
			// location being shown.
			html += text + "</font></b></p></td></tr></table></body></html>";
            htmlPane.setText(html);
            htmlPane.setBackground(bgColour);
            
            // Configuration and single-key panels take the bevel on the whole frame and the
            // header's background colour. Other panels keep their own look, and only the header
            // gets the bevel.
            if ((panel instanceof PanelConf) || (panel instanceof PanelKey))
            {
                setBorder(new BevelBorder(BevelBorder.LOWERED, Color.white,Color.lightGray, Color.darkGray, Color.gray));
                panel.setBackground(bgColour);
            }
            else
            	htmlPane.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.white,Color.lightGray, Color.darkGray, Color.gray));
            htmlPane.setSize(480, 27);
            add(htmlPane, BorderLayout.NORTH);
            add(panel, BorderLayout.CENTER);
        }
    }

    /**
     * Loads an HTML template and splits it at the server-list marker. BuildPage then places up to
     * 12 servers, most recently connected first, between the two halves. The href "add_server"
     * runs doServerAdd; any other href is matched against each server's GetSignature. A
     * disconnected match is opened and a connected one is selected in the tree.
     */
    static class StartPage extends JPanel implements GUIStatusListener
    {
    	GUIHTMLPane ep;
    	private StringBuffer[] parts;

    	final GUIMain main;
    	
    	StartPage(GUIMain main)
    	{
    		this.main = main;
    		// parts[0] holds the text before the marker and parts[1] the text after it; the marker
    		// line itself is dropped. Without a marker, everything goes into parts[0] and the list
    		// ends up at the end of the page.
    		parts = new StringBuffer[2];
    		for (int j = 0; j < parts.length; j++) parts[j] = new StringBuffer();

    		setBorder(new EtchedBorder());
    		setLayout(new GridLayout(1, 1));
    		ep = new GUIHTMLPane()
                {
    			protected void linkActivated(HyperlinkEvent e)
    			{
    				GUIMain main = StartPage.this.main;
    				String desc = e.getDescription();
    				if (!desc.equals("add_server"))
    				{
    					for (int i = 0; i < main._managedServers.size(); i++)
    					{
    						ManagedServer mserv = (ManagedServer) main._managedServers.get(i);
    						if (mserv.getServerDetails().GetSignature().equals(desc))
    						{
    							if (!mserv.isConnected())
    								main._actionServerOpen.actionPerformed(mserv);
    							else
    								main.setTreeSelection(NodeServer.getNodeForServer(mserv));
    							break;
    						}
    					}
    				}
    				else
    					main.doServerAdd();
    			}
    			};
    			try
    			{
    				URL url = GUIResourceManager.getResource("Images/startPage.htm");
    				BufferedReader in = new BufferedReader(new
    					InputStreamReader(url.openConnection().getInputStream()));
    				String line = "";
    				StringBuffer sb = parts[0];
    				// the server list is inserted between parts[0] and parts[1]
    				while ((line = in.readLine()) != null)
    				{
    					// The base tag makes relative references, such as the image named in
    					// BuildPage, resolve against the template's location.
    					if (line.startsWith("<!--BASE_INSERT_LOCATION-->"))
    						sb.append("<base href=\""+GUIResourceManager.getResource("Images/startPage.htm")+"\">\n");
    					else if (line.startsWith("<!--SERVER_LIST_INSERT_LOCATION-->"))
    						sb = parts[1];
    					else
    						sb.append(line+"\n");
    				}
    				// Reached only when the template was read without an exception; otherwise the
    				// panel stays empty because ep is never added.
    				Update();
    				add(ep);
    			}
    			catch (Exception ex)
    			{
    				ex.printStackTrace();
    			}
    		}

    		public void Update()
    		{
    			ep.setText(BuildPage());
    		}

    		final String BuildPage()
    		{
    			StringBuffer sb = new StringBuffer();
    			String serverLine = "<br><img border=\"0\" src=\"eposerver_connect_16_8bit.gif\" width=\"16\" "+
    				"height=\"16\"> <a class=\"val\" href=\"{0}\"><font face=SansSerif size=\"3\">{1}</font></a>\n";
    			ManagedServer[] servers = (ManagedServer[])(main._managedServers.toArray(new ManagedServer[0]));
    			// compareNullableDates is negated, so later _lastConnected dates sort first and
    			// the first 12 are the most recently connected servers.
    			Arrays.sort(servers, new Comparator() {
                    public int compare(Object a, Object b) {
                        ManagedServer ma = (ManagedServer)a;
                        ManagedServer mb = (ManagedServer)b;
                        // Sort in reverse order
                        return -1 * Util.compareNullableDates(
                        		ma.getServerDetails()._lastConnected,
                        		mb.getServerDetails()._lastConnected);
                    }
                });
                // list at most 12 servers
                for (int i = 0; i < servers.length && i < 12; i++)
    			{
                    // MessageFormat puts the signature into {0}, which becomes the href that
                    // linkActivated matches, and the display name into {1}. Only the pattern is
                    // parsed, so argument text is inserted as it is.
                    ManagedServer.ServerDetails serverDetail = servers[i].getServerDetails();
                    String name = "  " + serverDetail._desc + " " +
    					"(" + serverDetail.getUsernameAndHost() + ")" ;
    				sb.append(MessageFormat.format(serverLine, new Object[]{serverDetail.GetSignature(), name}));
    			}
    			return parts[0].toString()+sb.toString()+parts[1].toString();
    		}

    		public void statusChanged(GUIEvent e)
    		{
    			if (e instanceof ManagedServerEvent)
    			{
    				ManagedServerEvent mse = (ManagedServerEvent)e;
    				// Add and edit rebuild after a 300 ms pause on a separate thread, with the
    				// text set back on the event thread. Remove and connect rebuild at once.
    				// Other types are ignored.
    				switch (mse.getEventType())
    				{
    				case ManagedServerEvent.SERVER_ADDED:
    				case ManagedServerEvent.SERVER_EDITED:
    					new Thread()
    					{
    						public void run()
    						{
    							try
    							{
    								// An interrupt only ends the pause early; the page is still
    								// rebuilt.
    								sleep(300);
    							}
    							catch(InterruptedException ex) {}
    							final String page = BuildPage();
    							SwingUtilities.invokeLater(new Runnable()
    							{
    								public void run() {ep.setText(page);}
    							});
    						}
    					}.start();
    					break;
    				case ManagedServerEvent.SERVER_REMOVED:
    				case ManagedServerEvent.SERVER_CONNECTED:
    					Update();
    					break;
    				}
    			}
    		}
    	}

    /**
     * Creates a single start page on the first call and returns the same one afterwards, so its
     * loaded template is reused.
     */
    private StartPage getInitialPanel() {
        if (_initialPanel == null) {
            _initialPanel = new StartPage(this);
        }
        return _initialPanel;
    }

    /**
     * A listener already present, judged by equals, is not added again; an error message goes to
     * standard error instead.
     */
    public void addStatusListener(GUIStatusListener listener) {
        if (!_statusListeners.contains(listener))
            _statusListeners.add(listener);
        else
            System.err.println("INTERNAL ERROR: TreeViewSelectionListener "+listener+" is already registered");
    }

    /**
     * The theme is set before the frame is built, so the new components use it. A missing UIStyle
     * is defaulted to decorated and written back, so later starts find it set.
     */
    public static void main(String[] args) {
        GUIConfiguration conf = new GUIConfiguration();
        Integer uiStyle = (Integer) conf.GetObject("UIStyle");
        if (uiStyle == null) {
            uiStyle = UISTYLE_DECORATED;
            conf.SaveObject("UIStyle", uiStyle);
        }
        MetalLookAndFeel.setCurrentTheme(new UITheme(uiStyle));
        GUIMain frame = new GUIMain(conf);
        frame.show();
        System.out.println("Initialisation complete");
    }
}
