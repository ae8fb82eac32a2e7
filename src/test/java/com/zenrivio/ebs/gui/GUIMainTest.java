package com.zenrivio.ebs.gui;

import static com.zenrivio.ebs.gui.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, the server list, preferences, about, exit and navigation. */
class GUIMainTest
{
    GUIMain _main;
    JTree _tree;

    @BeforeEach
    void start() throws Exception
    {
        newHome();
        _main = startMain();
        _tree = onEdt(() -> all(_main.getContentPane(), JTree.class).firstElement());
    }

    @AfterEach
    void stop() throws Exception
    {
        onEdt(() -> _main.dispose());
    }

    /** Fills DialogServerEdit and presses OK. */
    void fillServer(Dialog dlg, String desc, String host, String port, String user) throws Exception
    {
        if (desc != null)
            type(dlg, 0, desc);
        type(dlg, 1, host);
        type(dlg, 2, port);
        type(dlg, 3, user);
        click(dlg, "OK");
    }

    @Test
    void startShowsTreeStartPageAndMenus() throws Exception
    {
        assertEquals("Servers", _tree.getModel().getRoot().toString());
        assertTrue(right(_main) instanceof GUIMain.StartPage);
        String html = page(_main).getText();
        assertTrue(html.contains("add_server"), html);
        assertEquals("Server Keys Tools Help", onEdt(() -> {
            String names = "";
            for (int i = 0; i < _main.getJMenuBar().getMenuCount(); i++)
                if (_main.getJMenuBar().getMenu(i) != null)
                    names += (names.length() > 0 ? " " : "") + _main.getJMenuBar().getMenu(i).getText();
            return names;
        }));
        assertNotNull(_main._trafficIndicator.getIcon());
    }

    @Test
    void addServerChecksItsFields() throws Exception
    {
        menu(_main, "Server", "Add...");
        Dialog dlg = waitForDialog("Server Details");
        fillServer(dlg, "", "127.0.0.1", "2000", "admin");
        assertTrue(text(waitForDialog("Input error")).contains("Please enter a description."));
        click(waitForDialog("Input error"), "OK");
        fillServer(dlg, "one", "127.0.0.1", "80", "admin");
        assertTrue(text(waitForDialog("Input error")).contains("between 1024 and 65535"));
        click(waitForDialog("Input error"), "OK");
        fillServer(dlg, "one", "127.0.0.1", "port", "admin");
        assertTrue(text(waitForDialog("Input error")).contains("should be numeric"));
        click(waitForDialog("Input error"), "OK");
        fillServer(dlg, "one", "127.0.0.1", "2000", "admin");
        waitUntil(() -> !dlg.isShowing(), "dialog closed");

        assertEquals(1, _main.getServersCount());
        assertEquals("one", onEdt(() -> _tree.getSelectionPath().getLastPathComponent().toString()));
        assertTrue(right(_main) instanceof GUIServerPanel);

        // the start page's link opens the same dialog, which refuses a second "one"
        setTreeRoot();
        follow(page(_main), "add_server");
        Dialog again = waitForDialog("Server Details");
        fillServer(again, "one", "host", "2000", "admin");
        assertTrue(text(waitForDialog("Input error")).contains("already exists"));
        click(waitForDialog("Input error"), "OK");
        click(again, "Cancel");
        assertEquals(1, _main.getServersCount());
        waitForPage(_main, "admin@127.0.0.1");
    }

    void setTreeRoot() throws Exception
    {
        onEdt(() -> _main.setTreeSelection((GUITreeNode) _tree.getModel().getRoot()));
    }

    @Test
    void editAndRemoveServer() throws Exception
    {
        ManagedServer server = new ManagedServer(_main, "one", "hostA", 2000, "admin", "", null);
        onEdt(() -> _main.doServerAddUI(server));
        menu(_main, "Server", "Edit...");
        Dialog dlg = waitForDialog("Server Details");
        fillServer(dlg, null, "hostB", "2001", "root");
        waitUntil(() -> !dlg.isShowing(), "dialog closed");
        assertEquals("hostB", server.getServerDetails()._hostname);
        assertEquals(2001, server.getServerDetails()._port);
        setTreeRoot();
        waitForPage(_main, "root@hostB");

        onEdt(() -> _main.setTreeSelection(NodeServer.getNodeForServer(server)));
        menu(_main, "Server", "Remove");
        assertEquals(0, _main.getServersCount());
        assertEquals(0, onEdt(() -> _tree.getModel().getChildCount(_tree.getModel().getRoot())));
        assertTrue(right(_main) instanceof GUIMain.StartPage);
    }

    @Test
    void startPageListsTwelveMostRecentFirst() throws Exception
    {
        for (int i = 0; i < 13; i++)
        {
            ManagedServer server = new ManagedServer(_main, "s" + i, "h" + i, 2000, "u", "", new Date(1000000L * i));
            onEdt(() -> _main.doServerAddUI(server));
        }
        setTreeRoot();
        GUIMain.StartPage startPage = (GUIMain.StartPage) right(_main);
        String page = onEdt(() -> startPage.BuildPage());
        assertTrue(page.indexOf("u@h12") < page.indexOf("u@h11"));
        assertTrue(page.contains("u@h1)"));
        assertFalse(page.contains("u@h0)"), "the oldest of 13 is left out");
    }

    @Test
    void preferencesCheckThePort() throws Exception
    {
        menu(_main, "Tools", "Preferences...");
        Dialog dlg = waitForDialog("Preferences");
        type(dlg, 0, "40000");
        click(dlg, "OK");
        assertTrue(text(waitForDialog("Wrong input")).contains("between 1 and 32767"));
        click(waitForDialog("Wrong input"), "OK");
        assertEquals(GUIConfiguration.DEFAULT_AGENT_PORT, _main.getConfiguration().getAgentPort());

        // the dialog stays open for the entry to be corrected
        assertTrue(onEdt(() -> dlg.isShowing()));
        type(dlg, 0, "5000");
        click(dlg, "Standard");
        click(dlg, "OK");
        click(waitForDialog("E-Business Server Console"), "OK");
        assertEquals(5000, _main.getConfiguration().getAgentPort());
        assertEquals(GUIMain.UISTYLE_PLAIN, _main.getConfiguration().GetObject("UIStyle"));
    }

    @Test
    void helpAbout() throws Exception
    {
        menu(_main, "Help", "About...");
        Dialog dlg = waitForDialog("About");
        assertTrue(text(dlg).contains("Version"));
        click(dlg, "OK");
    }

    @Test
    void exitWritesWhatTheNextStartRestores() throws Exception
    {
        ManagedServer server = new ManagedServer(_main, "one", "hostA", 2000, "admin", "dom", new Date(5000));
        onEdt(() -> _main.doServerAddUI(server));
        onEdt(() -> _main.setBounds(new Rectangle(10, 20, 700, 500)));
        menu(_main, "Server", "Exit");
        waitUntil(() -> !_main.isDisplayable(), "window closed");

        _main = startMain();
        assertEquals(1, _main.getServersCount());
        ManagedServer.ServerDetails details = ((ManagedServer) _main._managedServers.get(0)).getServerDetails();
        assertEquals("one hostA 2000 admin dom", details._desc + " " + details._hostname + " " + details._port
            + " " + details._username + " " + details._domain);
        assertEquals(new Date(5000), details._lastConnected);
        assertEquals(new Rectangle(10, 20, 700, 500), onEdt(() -> _main.getBounds()));
    }

    @Test
    void unreadableConfigurationGivesDefaults() throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), ".ebsgui.cfg"));
        out.write("not a configuration".getBytes());
        out.close();
        GUIConfiguration conf = new GUIConfiguration();
        assertEquals(0, conf.getServersDetails().size());
        assertEquals(GUIConfiguration.DEFAULT_AGENT_PORT, conf.getAgentPort());
        assertNull(conf.getWindowState());
    }

    @Test
    void serverPageConnectLinkAsksForThePassword() throws Exception
    {
        ManagedServer server = new ManagedServer(_main, "one", "hostA", 2000, "admin", "", null);
        onEdt(() -> _main.doServerAddUI(server));
        assertTrue(right(_main) instanceof GUIServerPanel);
        follow(page(_main), "Connect");
        Dialog dlg = waitForDialog("Connecting to one");
        click(dlg, "Cancel");
        assertFalse(server.isConnected());
        setTreeRoot();
        assertTrue(right(_main) instanceof GUIMain.StartPage);
    }
}
