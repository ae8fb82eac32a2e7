/*
 * Drives the transaction log page of a console connected to a stub server. It checks the table's
 * columns and the details of the chosen row, the Refresh Log context menu item, Server > Export
 * Log... to XML and then CSV, and the error for a server with no log. start runs newHome, then
 * starts the main window and the stub, then connects them, in that order, and stop disposes the
 * window before closing the stub. The helpers wait for the page, read columns as shown and answer
 * the chooser, touching Swing only through onEdt or later.
 */
package com.zenrivio.ebs.gui;

import static com.zenrivio.ebs.gui.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenrivio.ebs.stub.StubServer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The transaction log page, Refresh Log and Server > Export Log... */
class PanelLogTest
{
    /**
     * Set afresh for each test by start; _server is the connection that later lookups of the log
     * node rely on.
     */
    GUIMain _main;
    StubServer _stub;
    ManagedServer _server;

    @BeforeEach
    void start() throws Exception
    {
        newHome();
        _main = startMain();
        _stub = startStub();
        _server = connect(_main, _stub);
    }

    @AfterEach
    void stop() throws Exception
    {
        // Swing components are disposed on the event thread, and before the stub closes.
        onEdt(() -> _main.dispose());
        _stub.close();
    }

    /** Waits for the log page on the right; returns its table. */
    JTable logTable() throws Exception
    {
        // Any exception from the lookup counts as not ready yet, so the polling goes on instead of
        // failing the test.
        waitUntil(() -> {
            try { return !all(right(_main), PanelLog.class).isEmpty(); }
            catch (Exception ex) { return false; }
        }, "the log page");
        Container right = right(_main);
        // Takes the first JTable under the right pane, so the log page's table must come before
        // any other table there.
        return onEdt(() -> all(right, JTable.class).firstElement());
    }

    /** The table's column, as shown. */
    Vector column(JTable table, String heading) throws Exception
    {
        return onEdt(() -> {
            Vector cells = new Vector();
            // getColumnIndex matches the heading in view order and throws IllegalArgumentException
            // when no column carries it.
            int c = table.getColumnModel().getColumnIndex(heading);
            for (int r = 0; r < table.getRowCount(); r++)
                cells.add(table.getValueAt(r, c));
            return cells;
        });
    }

    @Test
    void logPageShowsTransactionsAndDetailsOfTheSelectedRow() throws Exception
    {
        follow(page(_main), "Log");
        JTable table = logTable();
        // The connection alone is expected to have logged two transactions, and the second has an
        // empty command line, which is why the Vector prints as "[domain= username=admin, ]".
        assertEquals("[auth, conf-get]", column(table, "Operation").toString());
        assertEquals("[domain= username=admin, ]", column(table, "Command line").toString());
        assertEquals("[admin, admin]", column(table, "User").toString());
        assertEquals("[0, 0]", column(table, "Return Code").toString());
        // Only the date part of Start and End is compared, so the time of day does not matter.
        String today = new EBSDateFormat(EBSDateFormat.FORMAT_DATE).format(new java.util.Date());
        assertTrue(((String) column(table, "Start").firstElement()).startsWith(today));
        assertTrue(((String) column(table, "End").firstElement()).startsWith(today));

        // the details below show the row chosen
        onEdt(() -> table.setRowSelectionInterval(1, 1));
        Container right = right(_main);
        PanelLog panel = onEdt(() -> all(right, PanelLog.class).firstElement());
        // The details pane is whatever sits in the SOUTH slot of the panel's BorderLayout; the
        // cast fails if PanelLog stops using that layout.
        Container details = onEdt(() -> (Container) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH));
        // The chosen row's operation must stand on a line of its own in the details text.
        assertTrue(text(details).contains("\nconf-get\n"), text(details));
    }

    /** Right-clicks the node in the tree and chooses the item of the context menu. */
    void contextMenu(GUITreeNode node, String item) throws Exception
    {
        JTree tree = onEdt(() -> all(_main.getContentPane(), JTree.class).firstElement());
        // getPathBounds gives the node's row in tree coordinates, and the click lands 5 pixels
        // inside its top-left corner; the path must be visible, or the bounds are null.
        Rectangle r = onEdt(() -> tree.getPathBounds(new TreePath(node.getPath())));
        GUITestSupport.contextMenu(tree, r.x + 5, r.y + 5, item);
    }

    @Test
    void refreshLogShowsCommandsHandledSince() throws Exception
    {
        // Selecting the log node in the tree is what brings up the page, without going through the
        // Log link.
        onEdt(() -> _main.setTreeSelection(NodeLog.getNodeForServer(_server)));
        JTable table = logTable();
        assertEquals(2, (int) onEdt(() -> table.getRowCount()));
        // Sends one more command to the server. The same table object, read again after the
        // refresh, must show it, so the refresh has to update the existing table rather than
        // replace it.
        onEdt(() -> _server.getAvailableCommandLineSwitches());
        contextMenu(NodeLog.getNodeForServer(_server), "Refresh Log");
        assertEquals("[auth, conf-get, log-get, get-cmdline-options]", column(table, "Operation").toString());
    }

    /** Chooses Server > Export Log..., the filter and the file, and approves; returns the chooser. */
    JFileChooser export(File file, String filter) throws Exception
    {
        menu(_main, "Server", "Export Log...");
        Dialog dlg = waitForDialog("Save");
        JFileChooser chooser = onEdt(() -> all(dlg, JFileChooser.class).firstElement());
        onEdt(() -> {
            // The filter is chosen by its description; if none matches, the current filter stays,
            // and if several match, the last one wins.
            for (FileFilter f : chooser.getChoosableFileFilters())
                if (f.getDescription().equals(filter))
                    chooser.setFileFilter(f);
            chooser.setSelectedFile(file);
        });
        // Approving leads to dialogs that the caller answers afterwards, so it is queued with
        // later instead of being waited on; flushEdt lets the queued approval run before
        // returning.
        later(() -> chooser.approveSelection());
        flushEdt();
        return chooser;
    }

    @Test
    void exportLogAsXmlThenCsvOverTheSameFile() throws Exception
    {
        // The name ends in neither .xml nor .csv, so the format comes from the chosen filter and
        // not from the file name.
        File file = new File(System.getProperty("user.home"), "log.txt");
        export(file, "XML files");
        click(waitForDialog("Log exported"), "OK");
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml.contains("<transactions>"), xml);
        assertTrue(xml.contains("<op>auth</op>"), xml);
        assertTrue(xml.contains("<username>admin</username>"), xml);

        // another console signs in with a domain holding a comma and quotes
        EBS other = new EBS(new EBSXMLEngine());
        other.connect("127.0.0.1", _stub.getPort(), USER, PASSWORD, "x, \"y\"", 30000);
        other.disconnect();
        // Exporting to the same file must now ask before overwriting it.
        JFileChooser chooser = export(file, "CSV files");
        click(waitForDialog("Confirm overwrite"), "No");
        // Answering No returns to the still showing chooser, so a second approval is needed to
        // reach the question again.
        assertTrue(chooser.isShowing(), "No keeps the chooser open");
        later(() -> chooser.approveSelection());
        click(waitForDialog("Confirm overwrite"), "Yes");
        click(waitForDialog("Log exported"), "OK");
        java.util.List<String> lines = Files.readAllLines(file.toPath());
        // The CSV fields are start, end, user, operation, command line and return code; the first
        // line is the first auth.
        assertTrue(lines.get(0).matches("[-0-9: ]+,[-0-9: ]+,admin,auth,.*username=admin.*,0"), lines.get(0));
        String quoted = lines.stream().filter(l -> l.contains("domain=x")).findFirst().get();
        // A field holding a comma or a quote is wrapped in double quotes, with inner quotes
        // doubled: domain=x, "y" username=admin becomes "domain=x, ""y"" username=admin".
        assertTrue(quoted.endsWith(",admin,auth,\"domain=x, \"\"y\"\" username=admin\",0"), quoted);
    }

    @Test
    void serverWithoutLogGivesViewException() throws Exception
    {
        ManagedServer nolog = new ManagedServer(_main, "nolog", "127.0.0.1", 2000, USER, "", null)
        {
            // A null log is the case under test; the PanelLog constructor must refuse it.
            public Vector getLog() { return null; }
        };
        // The constructor runs on the event thread, and onEdt passes its exception on to
        // assertThrows, which expects a GUIViewException wrapping GUILogUndefinedException.
        GUIViewException ex = assertThrows(GUIViewException.class, () -> onEdt(() -> new PanelLog(_main, nolog)));
        assertTrue(ex.getCause() instanceof GUILogUndefinedException);
        assertTrue(ex.getMessage().contains("The server has no transaction log"));
    }
}
