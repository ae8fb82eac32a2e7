package com.zenrivio.ebs.gui;

import static com.zenrivio.ebs.gui.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenrivio.ebs.stub.StubServer;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connecting to the stand-in from each start, and disconnecting. */
class ConnectionTest
{
    GUIMain _main;
    StubServer _stub;
    ManagedServer _server;

    @BeforeEach
    void start() throws Exception
    {
        newHome();
        _main = startMain();
        _stub = startStub();
        _server = addServer(_main, _stub);
    }

    @AfterEach
    void stop() throws Exception
    {
        onEdt(() -> _main.dispose());
        _stub.close();
    }

    /** Answers the password dialog, and the licence warning when the password is right. */
    void enterPassword(String password) throws Exception
    {
        Dialog dlg = waitForDialog("Connecting to stub");
        type(dlg, 0, password);
        click(dlg, "OK");
        if (password.equals(PASSWORD))
        {
            click(waitForDialog("License file problem"), "OK");
            waitUntil(() -> _server.isConnected() && _main.isEnabled(), "connected");
            waitForPage(_main, "Disconnect");
        }
    }

    void checkConnected() throws Exception
    {
        assertTrue(right(_main) instanceof GUIServerPanel);
        String html = page(_main).getText();
        assertTrue(html.contains("Configuration") && html.contains("Log") && html.contains("Disconnect"), html);
        assertFalse(html.contains("\"Keys\""), "no key screens without a licence");
        NodeServer node = NodeServer.getNodeForServer(_server);
        assertEquals("Configuration Log", onEdt(() -> node.getChildAt(0) + " " + node.getChildAt(1)));
        assertEquals(2, node.getChildCount());
    }

    @Test
    void connectFromEachStartThenDisconnect() throws Exception
    {
        JTree tree = onEdt(() -> all(_main.getContentPane(), JTree.class).firstElement());
        Runnable[] starts = {
            () -> { try { menu(_main, "Server", "Connect..."); } catch (Exception e) { throw new RuntimeException(e); } },
            () -> {
                // a double-click on the disconnected server's node
                Rectangle r = tree.getRowBounds(1);
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
            },
            () -> { try { follow(page(_main), "Connect"); } catch (Exception e) { throw new RuntimeException(e); } },
            () -> {
                // the server's line on the start page
                try {
                    onEdt(() -> _main.setTreeSelection((GUITreeNode) tree.getModel().getRoot()));
                    follow(page(_main), _server.getServerDetails().GetSignature());
                } catch (Exception e) { throw new RuntimeException(e); }
            },
        };
        for (int i = 0; i < starts.length; i++)
        {
            if (i == 1)
                later(starts[i]);
            else
                starts[i].run();
            enterPassword(PASSWORD);
            checkConnected();
            menu(_main, "Server", "Disconnect");
            assertFalse(_server.isConnected(), "start " + i);
            assertEquals(0, NodeServer.getNodeForServer(_server).getChildCount());
            onEdt(() -> _main.setTreeSelection(NodeServer.getNodeForServer(_server)));
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception
    {
        menu(_main, "Server", "Connect...");
        enterPassword("wrong");
        Dialog err = waitForDialog("Error getting information");
        assertTrue(text(err).contains("Authentication failed"), text(err));
        click(err, "OK");
        waitUntil(() -> _main.isEnabled(), "transaction ended");
        assertFalse(_server.isConnected());
        assertTrue(page(_main).getText().contains("Connect"));
    }

    @Test
    void disconnectLinkAndDisconnectAll() throws Exception
    {
        menu(_main, "Server", "Connect...");
        enterPassword(PASSWORD);
        follow(page(_main), "Disconnect");
        assertFalse(_server.isConnected());
        assertTrue(right(_main) instanceof GUIMain.StartPage);

        onEdt(() -> _main.setTreeSelection(NodeServer.getNodeForServer(_server)));
        menu(_main, "Server", "Connect...");
        enterPassword(PASSWORD);
        menu(_main, "Server", "Disconnect all");
        click(waitForDialog("Confirm close"), "No");
        assertTrue(_server.isConnected());
        menu(_main, "Server", "Disconnect all");
        click(waitForDialog("Confirm close"), "Yes");
        assertFalse(_server.isConnected());
        assertTrue(right(_main) instanceof GUIMain.StartPage);
    }

    /** The server page's Log link shows the log under a breadcrumb whose links select the nodes above. */
    @Test
    void breadcrumbLinksSelectTheNodesAbove() throws Exception
    {
        menu(_main, "Server", "Connect...");
        enterPassword(PASSWORD);
        String server = NodeServer.getNodeForServer(_server).toString();
        follow(page(_main), "Log");
        assertTrue(right(_main) instanceof GUIMain.NavFrame);
        String header = page(_main).getText();
        assertTrue(header.contains("href=\"Servers\"") && header.contains("href=\"" + server + "\""), header);
        follow(page(_main), server);
        assertSame(GUIServerPanel.getPanelForServer(_server), right(_main));
        follow(page(_main), "Log");
        follow(page(_main), "Servers");
        assertTrue(right(_main) instanceof GUIMain.StartPage);
    }
}
