/*
 * Shows one managed server as an HTML pane of links, rebuilt whenever the server reports a connect
 * or disconnect. A disconnected server gets a single Connect link. A connected server gets Keys,
 * Configuration, Log and Disconnect links. Panels are cached one per server in a static map, and
 * each panel listens to its own server. A clicked link's href text is matched against the LINK_
 * constants, and the match is passed on to the main window: open or close the server, or select
 * that server's node in the tree.
 */
package com.zenrivio.ebs.gui;

import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;

public class GUIServerPanel extends JPanel implements ManagedServerListener
{
    /**
     * The server whose details and state the pane shows; the link handlers in connected() and
     * disconnected() read it when a link is clicked.
     */
    ManagedServer _server;


    /**
     * Maps each ManagedServer to its panel. The constructor fills it and removePanelForServer
     * empties it one server at a time.
     */
    private static HashMap _serverToPanel = new HashMap();

    /**
     * These strings are both the href written into the HTML and the value getDescription returns
     * on a click, so each link is identified by this exact text.
     */
    private static final String LINK_CONNECT = "Connect";
    private static final String LINK_DISCONNECT = "Disconnect";
    private static final String LINK_KEYS = "Keys";
    private static final String LINK_CONF = "Configuration";
    private static final String LINK_LOG = "Log";



    /**
     * Returns the cached panel, or builds a new one; the constructor stores itself in the map, so
     * later calls for the same server return that same panel.
     */
    public static GUIServerPanel getPanelForServer(ManagedServer server)
    {
        GUIServerPanel panel = null;

        synchronized (_serverToPanel)
        {
            panel = (GUIServerPanel)_serverToPanel.get(server);
        }

        // No cached panel: the constructor registers the new panel as a listener and caches it.
        if (panel == null)
            panel = new GUIServerPanel(server);

        return panel;
    }




    /**
     * Private, so panels are only built through getPanelForServer.
     */
    private GUIServerPanel(ManagedServer server)
    {
        _server = server;

        setBorder(new EtchedBorder());
        // A 1x1 grid lets the single HTML pane fill the whole panel.
        setLayout(new GridLayout(1,1));

        // register for server events
        server.addListener(this);
        // Cached only after listener registration, under the same map lock getPanelForServer reads
        // with.
        synchronized(_serverToPanel)
        {
            _serverToPanel.put(server, this);
        }


        // The panel starts with the Connect link until a connected() callback replaces it.
        disconnected();
    }

    /**
     * Builds a new pane on each call. Keys is listed only when the server has a license and Log
     * only when it has a log; Configuration and Disconnect always appear.
     */
    public void connected()
    {
        GUIHTMLPane html = new GUIHTMLPane()
        {
            protected void linkActivated(HyperlinkEvent event)
            {
                // The description is the raw href, such as "Keys", so it can be compared directly;
                // any other text is ignored.
                String desc = event.getDescription();

                if (desc.equals(LINK_DISCONNECT))
                {
                    // Asks the main window to close this server's connection.
                    GUIMain.getMainWindow().doServerClose(_server);
                }
                else if (desc.equals(LINK_KEYS))
                {
                    // The Keys, Configuration and Log links each select the matching tree node for
                    // this server.
                    GUIMain.getMainWindow().setTreeSelection(
                        NodeKeys.getNodeForServer(_server));
                }
                else if (desc.equals(LINK_CONF))
                {
                    GUIMain.getMainWindow().setTreeSelection(
                            NodeConfiguration.getNodeForServer(_server));
                }
                else if (desc.equals(LINK_LOG))
                {
                    GUIMain.getMainWindow().setTreeSelection(
                            NodeLog.getNodeForServer(_server));
                }
            }
        };

        // Header, then one paragraph per link, then the footer that closes the document.
        StringBuffer sb = new StringBuffer(getHTMLHeader());

        if (_server.hasLicense())
            sb.append(
                "<p style=\"margin-left: 40\"><img border=\"0\" src=\"" +
                    (GUIResourceManager.getResource("Images/keys_32.gif")).toString() +
                    "\" align=\"middle\" width=\"32\" height=\"32\">&nbsp;&nbsp; <b>" +
                    "<font face=SansSerif size=\"4\"><a class = \"val\" href=\"" + LINK_KEYS + "\">Keys</a></font></b></p>");

        sb.append(
            "<p style=\"margin-left: 40\"><img border=\"0\" src=\"" +
                (GUIResourceManager.getResource("Images/configure_32.gif")).toString() +
                "\" align=\"middle\" width=\"32\" height=\"32\"> <b>" +
                "<font face=SansSerif size=\"4\">&nbsp;&nbsp; <a class = \"val\" href=\"" + LINK_CONF + "\">Configuration</a></font></b></p>");

        if (_server.hasLog())
            sb.append(
                "<p style=\"margin-left: 40\"><img border=\"0\" src=\"" +
                    (GUIResourceManager.getResource("Images/log_32.gif")).toString() +
                    "\" align=\"middle\" width=\"32\" height=\"32\">&nbsp;&nbsp;" +
                    "<font face=SansSerif size=\"4\"><b><a class = \"val\" href=\"" + LINK_LOG + "\">Log</a></b></font></p>");

        sb.append(
            "<p style=\"margin-left: 40\"><img border=\"0\" src=\"" +
                (GUIResourceManager.getResource("Images/disconnect.gif")).toString() +
                "\" align=\"middle\" width=\"32\" height=\"32\">&nbsp;&nbsp;" +
                "<font face=SansSerif size=\"4\"><b><a class = \"val\" href=\"" + LINK_DISCONNECT + "\">Disconnect</a></b></font></p>");

        sb.append(getHTMLFooter());

        setHTMLPane(html, sb.toString());
    }

    /**
     * Builds a pane with only the Connect link; clicking it hands _server to the main window's
     * open action.
     */
    public void disconnected()
    {
        GUIHTMLPane html = new GUIHTMLPane()
        {
            protected void linkActivated(HyperlinkEvent event)
            {
                String desc = event.getDescription();

                if (desc.equals(LINK_CONNECT))
                {
                    GUIMain.getMainWindow()._actionServerOpen.actionPerformed(
                        _server);
                }
            }
        };

        StringBuffer sb = new StringBuffer(getHTMLHeader());

        sb.append(
            "<p style=\"margin-left: 40\"><img border=\"0\" src=\"" +
                (GUIResourceManager.getResource("Images/connect.gif")).toString() +
                "\" align=\"middle\" width=\"32\" height=\"32\">&nbsp;&nbsp;" +
                "<font face=SansSerif size=\"4\"><b><a class = \"val\" href=\"" + LINK_CONNECT + "\">Connect</a></b></font></p>");
        sb.append(getHTMLFooter());


        setHTMLPane(html, sb.toString());
    }


    private void setHTMLPane(GUIHTMLPane html, String txt)
    {
        // removeAll comes first so that GridLayout(1,1) holds only the new pane. Without it, old
        // panes would stay and be laid out side by side. The panel may be showing, so the new
        // pane is laid out and painted at once.
        removeAll();
        html.setText(txt);
        add(html);
        revalidate();
        repaint();
    }

    /**
     * After removal, the next getPanelForServer call for this server builds a fresh panel.
     */
    public static void removePanelForServer(ManagedServer server)
    {
        _serverToPanel.remove(server);
    }



    public void keysChanged(EBSKeyContainer container)
    {
    }

    /**
     * Draws a blue title bar with the server's description, styles the links as blue without
     * underline, and adds two empty paragraphs above the links.
     */
    private String getHTMLHeader()
    {
        return (
            "<html><head><title></title><style>a.val {text-decoration: none; color: blue}</style></head>" +
            "<body bgcolor=\"#CAD1BA\">\n" +
            "<table border=\"0\" cellpadding=\"2\" cellspacing=\"0\" style=\"border-collapse: collapse\" width=\"100%\">" +
            "<tr><td height=\"35\" bgcolor=\"#336699\">" +
            "<font face=SansSerif color=\"#FFFFFF\" size=\"5\">&nbsp;</font>" +
            "<b><font face=SansSerif color=\"#FFFFFF\" size=\"5\">" +
            _server.getServerDetails()._desc + "</font></b></td></tr></table>"+
            "<p>&nbsp;</p>" +
            "<p>&nbsp;</p>").toString();
    }

    /**
     * Closes the body and html tags opened by getHTMLHeader.
     */
    private String getHTMLFooter()
    {
        return "</body></html>";
    }

    public ManagedServer getManagedServer()
    {
        return _server;
    }
}
