/*
 * Drives the configuration panel of the GUI against a StubServer through Swing, checking what each
 * tab shows and what reaches the server. Each test starts with a fresh home, main window and stub,
 * connects, follows the Configuration link and keeps the PanelConf and its first JTabbedPane;
 * teardown disposes the window and then closes the stub. Helpers find a field by the text of a
 * label in the same row container, and every Swing read or write goes through onEdt. Server
 * effects are checked by counting "conf-set" operations in the managed server's log and by reading
 * its active configuration.
 */
package com.zenrivio.ebs.gui;

import static com.zenrivio.ebs.gui.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenrivio.ebs.stub.StubServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The configuration screens (PanelConf and its tabs) on the stand-in server. */
class PanelConfTest
{
    /**
     * Assigned anew by start before each test, so no test sees another's window, stub or panel.
     */
    GUIMain _main;
    StubServer _stub;
    ManagedServer _server;
    PanelConf _panel;
    JTabbedPane _tabs;

    @BeforeEach
    void start() throws Exception
    {
        newHome();
        _main = startMain();
        _stub = startStub();
        _server = connect(_main, _stub);
        // the server page's Configuration link selects the Configuration node
        follow(page(_main), "Configuration");
        Container right = right(_main);
        // Takes the first PanelConf under the right-hand container, and the first tabbed pane
        // inside it is assumed to hold the configuration tabs.
        _panel = onEdt(() -> all(right, PanelConf.class).firstElement());
        _tabs = onEdt(() -> all(_panel, JTabbedPane.class).firstElement());
    }

    @AfterEach
    void stop() throws Exception
    {
        // Runs after failing tests too, so a window left open by a failed assertion is still
        // disposed before its stub goes away.
        onEdt(() -> _main.dispose());
        _stub.close();
    }

    /** Clicks the tab with the title and returns its panel. */
    Container tab(String title) throws Exception
    {
        return onEdt(() -> {
            // indexOfTab gives -1 for an unknown title, which the assertion reports with that
            // title.
            int index = _tabs.indexOfTab(title);
            assertTrue(index >= 0, "no tab " + title);
            _tabs.setSelectedIndex(index);
            // Selecting first means the returned component is the tab now shown; the tests later
            // cast it to AbstractPanelConf.
            return (Container) _tabs.getComponentAt(index);
        });
    }

    /** The control of the tab's row whose label reads caption; call on the event thread. */
    static Component fieldOf(Container tab, String caption)
    {
        // Labels are searched in the order all returns them; for the first label with the caption
        // whose parent holds an INullableControl, that control is returned, so label and control
        // must share one parent container.
        for (JLabel label : all(tab, JLabel.class))
            if (caption.equals(label.getText()))
                for (Component c : label.getParent().getComponents())
                    if (c instanceof INullableControl)
                        return c;
        // fail throws, so the null below is never actually returned.
        fail("no field " + caption);
        return null;
    }

    Component field(Container tab, String caption) throws Exception
    {
        return onEdt(() -> fieldOf(tab, caption));
    }

    /** What the field shows: the text of a text field, the item of a combo box. */
    Object shown(Container tab, String caption) throws Exception
    {
        return onEdt(() -> {
            Component c = fieldOf(tab, caption);
            // A combo box yields its selected item, such as "Yes", while other controls yield
            // getNullableSelection, such as "25" for the SMTP port text field.
            return (c instanceof JComboBox) ? ((JComboBox) c).getSelectedItem() : ((INullableControl) c).getNullableSelection();
        });
    }

    void enter(Container tab, String caption, String text) throws Exception
    {
        onEdt(() -> ((JTextComponent) fieldOf(tab, caption)).setText(text));
    }

    void choose(Container tab, String caption, Object item) throws Exception
    {
        onEdt(() -> ((JComboBox) fieldOf(tab, caption)).setSelectedItem(item));
    }

    boolean applyAndRestoreEnabled() throws Exception
    {
        return onEdt(() -> {
            boolean apply = false, restore = false;
            for (javax.swing.AbstractButton b : all(_panel, javax.swing.AbstractButton.class))
            {
                // If either button is missing its flag stays false; the equality check below then
                // makes the single result stand for both buttons.
                if ("Apply".equals(b.getText())) apply = b.isEnabled();
                if ("Restore".equals(b.getText())) restore = b.isEnabled();
            }
            assertEquals(apply, restore);
            return apply;
        });
    }

    /** Presses Apply, confirms, and waits until the server has answered. */
    void applyConfirmed() throws Exception
    {
        click(_panel, "Apply");
        // The three dialogs must appear in this order; a missing one makes the wait fail.
        click(waitForDialog("Confirm changes"), "Yes");
        click(waitForDialog("Configuration saved"), "OK");
        // An enabled main window is taken as the sign that the server has answered, before the
        // event queue is flushed for the assertions that follow.
        waitUntil(() -> _main.isEnabled(), "apply done");
        flushEdt();
    }

    int confSetsSent() throws Exception
    {
        int count = 0;
        // Each log entry is cast to EBSTransaction and only "conf-set" operations count, so one
        // Apply covering edits on several tabs should add exactly one.
        for (Object t : _server.getLog())
            if ("conf-set".equals(((EBSTransaction) t).getOp()))
                count++;
        return count;
    }

    /** Opens the Aliases tab's context menu on a row (-1: below the rows) and chooses the item. */
    void aliasMenu(String item, int row) throws Exception
    {
        Container aliases = tab("Aliases");
        JTable table = onEdt(() -> all(aliases, JTable.class).firstElement());
        // For row -1 the point lies 5 pixels below the last row: with a row height of 16 and 3
        // rows the rectangle is at (20, 53), clicked at (25, 53). Otherwise the click lands 5
        // pixels inside column 0 at the cell's vertical middle.
        Rectangle cell = onEdt(() -> (row < 0) ? new Rectangle(20, table.getRowHeight() * table.getRowCount() + 5, 1, 1)
            : table.getCellRect(row, 0, true));
        contextMenu(table, cell.x + 5, cell.y + cell.height / 2, item);
    }

    int aliasRow(String alias) throws Exception
    {
        Container aliases = tab("Aliases");
        JTable table = onEdt(() -> all(aliases, JTable.class).firstElement());
        return onEdt(() -> {
            // Matches the alias name in column 0 and gives -1 when no row has it, which the Remove
            // step relies on.
            for (int i = 0; i < table.getRowCount(); i++)
                if (alias.equals(table.getValueAt(i, 0)))
                    return i;
            return -1;
        });
    }

    @Test
    void everyTabShowsTheServersValues() throws Exception
    {
        // The Files tab is the one selected when the panel first opens.
        assertEquals("Files", onEdt(() -> _tabs.getTitleAt(_tabs.getSelectedIndex())));
        Vector titles = onEdt(() -> {
            Vector t = new Vector();
            for (int i = 0; i < _tabs.getTabCount(); i++)
                t.add(_tabs.getTitleAt(i));
            return t;
        });
        assertEquals("[Aliases, ADK, Authentication, Certificates, User Interaction, Encryption/Decryption, Files, FTP, "
            + "Hardware, Signatures, Key management, Key Server, SMTP, Other]", titles.toString());
        for (Object title : titles)
        {
            Container tab = tab((String) title);
            // Each tab is selected in turn; it must have built its UI, hold components, and leave
            // no dialog showing, since a showing dialog is taken as a build error.
            assertTrue(onEdt(() -> ((AbstractPanelConf) tab).HasUI()), title + " not built");
            assertTrue(onEdt(() -> tab.getComponentCount() > 0), title + " is empty");
            assertFalse(onEdt(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w instanceof java.awt.Dialog && w.isShowing())
                        return true;
                return false;
            }), title + " failed to build");
        }

        Container aliases = tab("Aliases");
        // The server starts with three aliases.
        assertEquals(3, onEdt(() -> all(aliases, JTable.class).firstElement().getRowCount()));
        assertEquals("No", shown(tab("ADK"), "Enforce encrypting to ADKs:"));
        assertEquals("Yes", shown(tab("ADK"), "Warn when encrypting to an ADK:"));
        assertEquals("3", shown(tab("Authentication"), "Passphrase file descriptor number:"));
        assertEquals("VeriSign", shown(tab("Certificates"), "Certificate Authority Type:"));
        assertEquals("UserID", shown(tab("User Interaction"), "When listing keys, sort by:"));
        assertEquals("SHA256", shown(tab("Encryption/Decryption"), "Default hash algorithm (for RSA Legacy keys):"));
        assertEquals("/var/ebs/pubring.pkr", shown(tab("Files"), "Public key-ring:"));
        assertEquals("21", shown(tab("FTP"), "Default FTP port:"));
        assertEquals("/dev/urandom", shown(tab("Hardware"), "Random number generation device:"));
        assertEquals("Exportable", shown(tab("Signatures"), "Default signature type:"));
        assertEquals("2048", shown(tab("Key management"), "Default key size:"));
        assertEquals("DH/DSS", shown(tab("Key management"), "Default key type:"));
        assertEquals("Complete", shown(tab("Key management"), "Default key export format:"));
        assertEquals("First car?", shown(tab("Key management"), "Question prompt for key reconstruction (5):"));
        assertEquals("LDAPPGP", shown(tab("Key Server"), "Default key server type:"));
        assertEquals("25", shown(tab("SMTP"), "Default SMTP port:"));
        assertEquals("CAST5", shown(tab("Other"), "Default cipher algorithm:"));
        assertFalse(applyAndRestoreEnabled(), "nothing changed yet");
    }

    @Test
    void restoreBringsBackAndApplySendsTheChanges() throws Exception
    {
        enter(tab("SMTP"), "Default SMTP port:", "2525");
        assertTrue(applyAndRestoreEnabled());
        // Restore asks for confirmation, brings the port back to 25 and disables both buttons
        // again.
        click(_panel, "Restore");
        click(waitForDialog("Confirmation"), "Yes");
        assertEquals("25", shown(tab("SMTP"), "Default SMTP port:"));
        assertFalse(applyAndRestoreEnabled());

        // the edit is made before the Key management tab first fetches the keys and so rebuilds
        // the tabs already shown; the rebuilt SMTP tab must keep it
        enter(tab("SMTP"), "Default SMTP port:", "2525");
        choose(tab("Key management"), "Default key type:", "RSA v4");
        choose(tab("ADK"), "Enforce encrypting to ADKs:", "Yes");
        // Choosing "<not set>" clears the key, so the server later reports null for
        // CmdLine-Format.
        choose(tab("Other"), "Command-line version:", "<not set>");
        assertTrue(applyAndRestoreEnabled());
        applyConfirmed();

        assertFalse(applyAndRestoreEnabled());
        // Four edits on four tabs go out in a single conf-set.
        assertEquals(1, confSetsSent());
        // read back from the server by conf-get, typed again by the server
        EBSConf conf = _server.getActiveConfiguration();
        assertEquals(Integer.valueOf(2525), conf.getValue("SMTP-Port"));
        // The combo item "RSA v4" is stored on the server as "RSA", while the panel keeps showing
        // "RSA v4".
        assertEquals("RSA", conf.getValue("Key-Type"));
        assertEquals(Boolean.TRUE, conf.getValue("Enforce-ADK"));
        assertNull(conf.getValue("CmdLine-Format"));
        assertEquals("CAST5", conf.getValue("Cipher"));
        assertEquals("2525", shown(tab("SMTP"), "Default SMTP port:"));
        assertEquals("RSA v4", shown(tab("Key management"), "Default key type:"));
        assertEquals("Yes", shown(tab("ADK"), "Enforce encrypting to ADKs:"));
        assertEquals("<not set>", shown(tab("Other"), "Command-line version:"));

        // the values as Apply sends them load back with their types
        org.w3c.dom.Document doc = new EBSXMLEngine().getNewDocument();
        org.w3c.dom.Element sent = doc.createElement("data");
        conf.toXML(sent, doc);
        EBSConf reloaded = new EBSConf(sent);
        assertEquals(Integer.valueOf(2525), reloaded.getValue("SMTP-Port"));
        assertEquals(Boolean.TRUE, reloaded.getValue("Enforce-ADK"));
    }

    @Test
    void badValueSelectsItsTabFocusesTheFieldAndSendsNothing() throws Exception
    {
        // 512 is outside the accepted range of 1024 to 4096.
        enter(tab("Key management"), "Default key size:", "512");
        // Switching to another tab first shows that Apply brings the tab with the bad value back
        // into view.
        tab("Other");
        click(_panel, "Apply");
        java.awt.Dialog error = waitForDialog("Error in input field");
        assertTrue(text(error).contains("between 1024 and 4096"), text(error));
        assertEquals("Key management", onEdt(() -> _tabs.getTitleAt(_tabs.getSelectedIndex())));
        click(error, "OK");
        Component keySize = field(tab("Key management"), "Default key size:");
        // without a window manager the main window does not get the focus back from the dialog,
        // so the field is its focus owner to be
        waitUntil(() -> _main.getMostRecentFocusOwner() == keySize, "focus on the key size");
        // Nothing was sent, the server still holds 2048 and the edit stays pending.
        assertEquals(0, confSetsSent());
        assertEquals(Integer.valueOf(2048), _server.getActiveConfiguration().getValue("Key-Size"));
        assertTrue(applyAndRestoreEnabled(), "the edit stays");
    }

    @Test
    void aliasesAreAddedEditedRemovedAndStored() throws Exception
    {
        // New: the switch list comes from the server
        aliasMenu("New...", -1);
        java.awt.Dialog dlg = waitForDialog("Alias Entry");
        JList list = onEdt(() -> all(dlg, JList.class).firstElement());
        // The switch list offered in the dialog matches the switches the server supports.
        assertEquals("--armor --decrypt --encrypt --export --sign --sign-all", onEdt(() -> {
            String s = "";
            for (int i = 0; i < list.getModel().getSize(); i++)
                s += (i > 0 ? " " : "") + list.getModel().getElementAt(i);
            return s;
        }));
        // The first text component is the alias name; each "<<" appends the selected switch to the
        // command, giving "--decrypt --armor".
        type(dlg, 0, "dec");
        onEdt(() -> list.setSelectedValue("--decrypt", false));
        click(dlg, "<<");
        onEdt(() -> list.setSelectedValue("--armor", false));
        click(dlg, "<<");
        click(dlg, "OK");
        waitUntil(() -> !dlg.isShowing(), "dialog closed");
        assertTrue(aliasRow("dec") >= 0);
        assertTrue(applyAndRestoreEnabled());

        // Edit: the name is fixed, the command changes
        aliasMenu("Edit...", aliasRow("ex"));
        java.awt.Dialog edit = waitForDialog("Alias Entry");
        assertEquals("ex", onEdt(() -> all(edit, JTextComponent.class).get(0).getText()));
        // a switch added to the line keeps a quoted argument whole
        type(edit, 1, "--export  \"a  b\"");
        JList switches = onEdt(() -> all(edit, JList.class).firstElement());
        onEdt(() -> switches.setSelectedValue("--armor", false));
        click(edit, "<<");
        // The doubled space between tokens collapses to one, while the spaces inside the quotes
        // are kept.
        assertEquals("--export \"a  b\" --armor", onEdt(() -> all(edit, JTextComponent.class).get(1).getText()));
        click(edit, "OK");
        waitUntil(() -> !edit.isShowing(), "dialog closed");

        aliasMenu("Remove", aliasRow("signall"));
        assertEquals(-1, aliasRow("signall"));

        applyConfirmed();
        assertEquals(1, confSetsSent());
        // A TreeMap sorts the aliases for a stable string: dec is added, ex is edited, enc is
        // unchanged and signall is gone.
        assertEquals("{dec=--decrypt --armor, enc=--encrypt --armor, ex=--export \"a  b\" --armor}",
            new java.util.TreeMap(_server.getActiveConfiguration().getAliases()).toString());
        Container aliases = tab("Aliases");
        // Three rows again: one alias added and one removed.
        assertEquals(3, onEdt(() -> all(aliases, JTable.class).firstElement().getRowCount()));
    }

    @Test
    void comboBoundToAnotherKeyPreselectsThatKeysValue() throws Exception
    {
        // the stand-in's Export-Format is Complete; read from Cipher (CAST5, no export format) the
        // box would stay on its first item, Compatible
        EBSConf conf = _server.getActiveConfiguration();
        // The box reads its starting item from the configuration's Export-Format value, so it
        // shows Complete and not its first item.
        assertEquals("Complete", onEdt(() -> new JExportFormatComboBox(conf, false).getSelectedItem()));
    }
}
