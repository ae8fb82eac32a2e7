package com.zenrivio.ebs.gui;

import static com.zenrivio.ebs.gui.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenrivio.ebs.stub.StubServer;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.attr.ImageAttribute;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector;
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVectorGenerator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The key screens and actions against the stand-in. The stand-in reports no
 * licence, so the program never builds the key screens itself; each test builds PanelKeys or
 * PanelKey for the connected server as connectUpdateUI would, selects through setSelection and runs
 * the real actions and dialogs from there.
 */
class KeyManagementTest
{
    GUIMain _main;
    StubServer _stub;
    ManagedServer _server;
    File _home;

    @BeforeEach
    void start() throws Exception
    {
        _home = newHome();
        _main = startMain();
        _stub = startStub();
        _server = connect(_main, _stub);
    }

    @AfterEach
    void stop() throws Exception
    {
        onEdt(() -> _main.dispose());
        _stub.close();
    }

    /*------------------------------------------------------------------------------ Helpers ----*/

    /** Makes an RSA key pair on the server, as the key generation action does. */
    EBSKey makeKey(String name, String passphrase) throws Exception
    {
        _server.generateNewKeyPair(name, 1024, "RSA", passphrase, "CAST5", false, null, null);
        return key(name);
    }

    /** Makes a key pair and leaves only its public key on the server. */
    EBSKey makePublicKey(String name) throws Exception
    {
        EBSKey key = makeKey(name, "x");
        byte[] exported = _server.exportKey(key, true, false, "Complete");
        _server.removeKey(key, "");
        _server.importKey(exported, exported.length, false, false);
        return key(name);
    }

    /** The server's key with the primary user ID, as the program has it now. */
    EBSKey key(String name) throws Exception
    {
        EBSKey[] keys = _server.getKeys().toArray();
        for (int i = 0; i < keys.length; i++)
            if (keys[i].getPrimaryUserID().getName().equals(name))
                return keys[i];
        return null;
    }

    /** Builds the key list for the server as connectUpdateUI does, and shows it on the right. */
    PanelKeys showKeys() throws Exception
    {
        return onEdt(() -> {
            PanelKeys panel = new PanelKeys(_server, _main);
            ((GUISplitPane) _main.getContentPane()).setRightComponent(panel);
            _main.validate();
            return panel;
        });
    }

    /** Builds a key's details for the server as the key node does, shows it and selects the key. */
    PanelKey showKey(EBSKey key) throws Exception
    {
        return onEdt(() -> {
            PanelKey panel = new PanelKey(_main, _server, key, false);
            ((GUISplitPane) _main.getContentPane()).setRightComponent(panel);
            _main.validate();
            _main.setSelection(_server, key, null);
            return panel;
        });
    }

    /** The component of the tab with the title, made the selected tab. */
    Container tab(PanelKey panel, String title) throws Exception
    {
        return onEdt(() -> {
            JTabbedPane tabs = all(panel, JTabbedPane.class).firstElement();
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return (Container) tabs.getSelectedComponent();
        });
    }

    static JTable table(Container container) throws Exception
    {
        return onEdt(() -> all(container, JTable.class).firstElement());
    }

    /** The cells of a table's column, top to bottom. */
    static Vector column(JTable table, int column) throws Exception
    {
        return onEdt(() -> {
            Vector cells = new Vector();
            for (int i = 0; i < table.getRowCount(); i++)
                cells.add(table.getValueAt(i, column));
            return cells;
        });
    }

    static Vector list(Object... items)
    {
        return new Vector(Arrays.asList(items));
    }

    static Vector row(JTable table, int row) throws Exception
    {
        return onEdt(() -> (Vector) ((DefaultTableModel) table.getModel()).getDataVector().get(row));
    }

    /** The row of a table whose first cell is the text, made the selected row. */
    static int selectRow(JTable table, String text) throws Exception
    {
        return onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++)
                if (text.equals(table.getValueAt(i, 0)))
                {
                    table.setRowSelectionInterval(i, i);
                    return i;
                }
            fail("no row " + text);
            return -1;
        });
    }

    static <T> T field(Container container, Class<T> type, int index) throws Exception
    {
        return onEdt(() -> all(container, type).get(index));
    }

    static void select(JComboBox box, Object item) throws Exception
    {
        onEdt(() -> box.setSelectedItem(item));
    }

    /** Runs an action as its menu item or button does; a modal dialog it opens is left open. */
    static void run(Action action)
    {
        later(() -> action.actionPerformed(new ActionEvent(action, 0, "")));
    }

    /** Picks the file in the file chooser dialog with the title, as a user does. */
    static void choose(String title, File file) throws Exception
    {
        Dialog dlg = waitForDialog(title);
        JFileChooser chooser = field(dlg, JFileChooser.class, 0);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Dismisses the message dialog with the title, and returns its text. */
    static String dismiss(String title) throws Exception
    {
        Dialog dlg = waitForDialog(title);
        String text = text(dlg);
        click(dlg, "OK");
        return text;
    }

    /** Opens the User ID's tab's context menu on the row of the user ID, or below the rows. */
    JTable userIDMenu(PanelKey panel, String userid) throws Exception
    {
        JTable table = table(tab(panel, "User ID's"));
        int row = (userid != null) ? selectRow(table, userid) : -1;
        Rectangle r = onEdt(() -> (row != -1) ? table.getCellRect(row, 0, true)
            : new Rectangle(0, table.getRowCount() * table.getRowHeight() + 5, 10, 0));
        mouse((userid != null) ? table : table.getParent().getParent(), r.x + 5, r.y + r.height / 2, true);
        return table;
    }

    static Date inDays(int days)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** A small JPEG picture. */
    static byte[] jpeg() throws Exception
    {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * An armored OpenPGP public key made with bcpg: an RSA key with a photo ID, naming the keys with
     * the fingerprints as its designated revokers.
     */
    static byte[] photoKey(String name, byte[] photo, String... revokerFingerprints) throws Exception
    {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date());
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        for (String fingerprint : revokerFingerprints)
            hashed.addRevocationKey(true, PGPPublicKey.RSA_GENERAL, Hex.decode(fingerprint.replace(" ", "")));
        BcPGPContentSignerBuilder signer = new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256);
        PGPPublicKeyRing ring = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, name,
            new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), hashed.generate(), null, signer, null)
            .generatePublicKeyRing();

        PGPUserAttributeSubpacketVectorGenerator attributes = new PGPUserAttributeSubpacketVectorGenerator();
        attributes.setImageAttribute(ImageAttribute.JPEG, photo);
        PGPUserAttributeSubpacketVector attribute = attributes.generate();
        PGPPublicKey master = ring.getPublicKey();
        PGPSignatureGenerator certifier = new PGPSignatureGenerator(signer, master);
        certifier.init(PGPSignature.POSITIVE_CERTIFICATION, pair.getPrivateKey());
        master = PGPPublicKey.addCertification(master, attribute, certifier.generateCertification(attribute, master));
        ring = PGPPublicKeyRing.insertPublicKey(ring, master);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArmoredOutputStream armored = new ArmoredOutputStream(out);
        ring.encode(armored);
        armored.close();
        return out.toByteArray();
    }

    File write(String name, byte[] bytes) throws Exception
    {
        File file = new File(_home, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /*-------------------------------------------------------------------------------- Tests ----*/

    /** The key list, sorted by clicks on column headers and by the Sort and Reverse settings. */
    @Test
    void listKeysSortedByColumnAndBySettings() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        makePublicKey("Bob");
        EBSKey carol = makePublicKey("Carol");
        _server.signKey(carol, alice, "Introducer", "", "a", 1, null);

        PanelKeys panel = showKeys();
        JTable table = table(panel);
        assertEquals(list("Alice", "Bob", "Carol"), column(table, 0));
        assertEquals("[Alice, " + alice.getIDShort() + ", RSA, key pair, 1024/1024, Implicit, Complete, ]", row(table, 0).toString());
        assertEquals("public key", table.getValueAt(1, 3));
        // the trust column sorts by the order of trust levels, and a second click reverses it
        clickHeader(table, 5);
        assertEquals(list("Unknown", "Complete", "Implicit"), column(table, 5));
        clickHeader(table, 5);
        assertEquals(list("Implicit", "Complete", "Unknown"), column(table, 5));
        clickHeader(table, 1);
        Vector ids = column(table, 1);
        assertTrue(((String) ids.get(0)).compareToIgnoreCase((String) ids.get(1)) < 0
            && ((String) ids.get(1)).compareToIgnoreCase((String) ids.get(2)) < 0, ids.toString());
        // a heading pressed and the mouse released beside the columns sorts nothing
        onEdt(() -> {
            JTableHeader header = table.getTableHeader();
            Rectangle r = header.getHeaderRect(0);
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                r.x + r.width / 2, r.height / 2, 1, false, MouseEvent.BUTTON1));
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, -5, r.height / 2, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(ids, column(table, 1));

        // the status of a key that expires within a month shows in red
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        while (day.get(Calendar.DAY_OF_MONTH) > 9)
            day.add(Calendar.DAY_OF_MONTH, 1);
        _server.generateNewKeyPair("Erin", 1024, "RSA", "e", "CAST5", false, null, day.getTime());
        int erin = selectRow(table, "Erin");
        assertEquals("Expires on " + DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime()), table.getValueAt(erin, 7));
        assertEquals(Color.red, onEdt(() -> table.prepareRenderer(table.getCellRenderer(erin, 7), erin, 7).getForeground()));

        // the Sort and Reverse settings order a new list
        EBSConf conf = _server.getActiveConfiguration();
        conf.setValue("Sort", "KeyID");
        conf.setValue("Reverse", Boolean.TRUE);
        _server.setConfiguration(conf);
        JTable sorted = table(showKeys());
        ids = column(table, 1);
        Vector reversed = new Vector(ids);
        Collections.reverse(reversed);
        assertEquals(reversed, column(sorted, 1));
    }

    /** Every tab of a key's details shows the server's data. */
    @Test
    void keyDetailsInEveryTab() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        _server.generateNewKeyPair("Dave", 1024, "DSS", "d", "Twofish", false, alice, inDays(30));
        EBSKey dave = key("Dave");
        _server.signKey(dave, alice, "Exportable", "", "a", 0, inDays(10));
        byte[] pat = photoKey("Pat", jpeg(), alice.getFingerprint());
        _server.importKey(pat, pat.length, false, false);
        dave = key("Dave");

        PanelKey panel = showKey(dave);
        String general = text(tab(panel, "General"));
        DateFormat day = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
        for (String s : new String[] { "Dave", dave.getIDShort(), dave.getIDLong(), "key pair", "DSS", "1024/1024",
                "Twofish", day.format(inDays(30)), "Implicit", "Complete", dave.getFingerprint(), "Active" })
            assertTrue(general.contains(s), s + " in " + general);
        assertEquals("[Dave, Yes, 2]", row(table(tab(panel, "User ID's")), 0).toString());
        JTable sigs = table(tab(panel, "Signatures"));
        assertEquals(list(dave.getIDShort(), alice.getIDShort()), column(sigs, 1));
        assertEquals(list("Dave", "Alice"), column(sigs, 2));
        assertEquals(list("Never", day.format(inDays(10))), column(sigs, 4));
        assertEquals("Verified", column(sigs, 6).get(1));
        JTable adks = table(tab(panel, "ADK's"));
        assertEquals(alice.getIDShort() + " Alice", column(adks, 0).get(0) + " " + column(adks, 1).get(0));
        JTable subkeys = table(tab(panel, "Subkeys"));
        assertEquals(1, subkeys.getRowCount());
        assertEquals("1024 " + day.format(inDays(30)), column(subkeys, 1).get(0) + " " + column(subkeys, 3).get(0));
        assertEquals(0, table(tab(panel, "Revokers")).getRowCount());

        // a public key that names Alice as its revoker
        PanelKey patPanel = showKey(key("Pat"));
        assertTrue(text(tab(patPanel, "General")).contains("public key"));
        JTable revokers = table(tab(patPanel, "Revokers"));
        assertEquals(alice.getIDShort() + " Alice", column(revokers, 0).get(0) + " " + column(revokers, 1).get(0));
    }

    /** Create new key-pair, with a mistake the dialog reports and the entropy loop. */
    @Test
    void createKeyPair() throws Exception
    {
        EBSKey adk = makeKey("ADK <adk@example.com>", "adk");
        PanelKeys panel = showKeys();
        run(_main._actionKeyGen);
        Dialog dlg = waitForDialog("Create New Key-Pair");
        Vector<JComboBox> boxes = onEdt(() -> all(dlg, JComboBox.class));
        // sign-only and an ADK exclude each other, whatever the key type becomes
        select(boxes.get(0), "DH/DSS");
        click(dlg, "Sign-only key");
        select(boxes.get(0), "RSA Legacy");
        assertFalse(onEdt(() -> boxes.get(3).isEnabled()), "ADK box of an RSA Legacy key");
        select(boxes.get(0), "DH/DSS");
        select(boxes.get(3), adk);
        select(boxes.get(0), "RSA v4");
        JCheckBox signOnly = field(dlg, JCheckBox.class, 1);
        assertFalse(onEdt(() -> signOnly.isEnabled()), "sign-only beside an ADK");
        select(boxes.get(1), Integer.valueOf(2048));
        type(dlg, 2, "secret phrase");
        type(dlg, 3, "secret phrase");
        select(boxes.get(2), "AES256");
        select(boxes.get(3), adk);
        click(dlg, "Expires on:");
        click(dlg, "OK");
        // the empty user ID is the dialog's to report
        assertTrue(dismiss("Re-enter key name").contains("must not be left blank"));
        type(dlg, 1, "Erin <erin@example.com>");
        click(dlg, "OK");
        assertTrue(dismiss("Success").contains("successfully generated"));

        EBSKey erin = key("Erin <erin@example.com>");
        assertEquals("RSA", erin.getAlgorithmString());
        assertEquals("2048/2048", PanelKey.getSizeString(erin));
        assertEquals("AES256", erin.getCipher());
        assertEquals(new EBSDateFormat(EBSDateFormat.FORMAT_DATE).format(inDays(1)),
            new EBSDateFormat(EBSDateFormat.FORMAT_DATE).format(erin.getExpiryDate()));
        assertEquals(adk.getIDShort(), erin.getADKs().get(0));
        assertTrue(column(table(panel), 0).contains("Erin <erin@example.com>"));
        // the entropy loop supplied what the server asked for before the key was made
        Vector ops = new Vector();
        for (Object t : _server.getLog())
            ops.add(((EBSTransaction) t).getOp());
        int pair = ops.lastIndexOf("entropy-pair");
        assertTrue(pair >= 0 && ops.indexOf("entropy-supply", pair) > pair && ops.lastIndexOf("key-gen") > pair, ops.toString());
    }

    /** New Subkey from the Subkeys tab. */
    @Test
    void createSubkeyFromTheSubkeysTab() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        PanelKey panel = showKey(alice);
        Container subkeys = tab(panel, "Subkeys");
        click(subkeys, "New Subkey...");
        Dialog dlg = waitForDialog("Create Subkey");
        assertEquals(alice, onEdt(() -> all(dlg, JComboBox.class).get(0).getSelectedItem()));
        select(field(dlg, JComboBox.class, 1), Integer.valueOf(2048));
        type(dlg, 1, "a");
        click(dlg, "Expiry date:");
        click(dlg, "OK");
        assertTrue(dismiss("Success").contains("Subkey has been successfully generated"));
        JTable table = table(subkeys);
        assertEquals(2, table.getRowCount());
        assertEquals("2048", table.getValueAt(1, 1));
        assertEquals(new EBSDateFormat(EBSDateFormat.FORMAT_DATE).format(inDays(1)), table.getValueAt(1, 3));
    }

    /** Sign a key with a meta-introducer signature that expires. */
    @Test
    void signKey() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        EBSKey bob = makePublicKey("Bob");
        PanelKey panel = showKey(bob);
        run(_main._actionKeySign);
        Dialog dlg = waitForDialog("Sign Key");
        Vector<JComboBox> boxes = onEdt(() -> all(dlg, JComboBox.class));
        assertEquals(bob, onEdt(() -> boxes.get(0).getSelectedItem()));
        select(boxes.get(1), alice);
        type(dlg, 0, "a");
        select(boxes.get(2), "Meta");
        JSpinner depth = field(dlg, JSpinner.class, 0);
        assertEquals(2, onEdt(() -> depth.getValue()));
        click(dlg, "Expires on:");
        click(dlg, "OK");
        assertTrue(dismiss("Success").contains("successfully signed"));

        Vector row = row(table(tab(panel, "Signatures")), 1);
        DateFormat day = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
        assertEquals("[Bob, " + alice.getIDShort() + ", Alice, " + day.format(new Date()) + ", " + day.format(inDays(1))
            + ", PGP, trust depth 2, Verified]", row.toString());
        assertEquals("Complete", key("Bob").getTrust());
    }

    /** A wrong passphrase gets the server's error text, and nothing is signed. */
    @Test
    void wrongPassphraseShowsTheServersError() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        showKey(alice);
        run(_main._actionKeySign);
        Dialog dlg = waitForDialog("Sign Key");
        type(dlg, 0, "wrong");
        click(dlg, "OK");
        assertTrue(dismiss("Command processing error").contains("Bad passphrase for key " + alice.getIDShort()));
        assertEquals(1, key("Alice").getPrimaryUserID().getSigs().size());
    }

    /** Export to an armored file with the private key and to a binary file without. */
    @Test
    void exportArmoredWithPrivateAndBinaryPublic() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        EBSKey bob = makePublicKey("Bob");
        showKey(alice);
        run(_main._actionKeyExport);
        Dialog dlg = waitForDialog("Export Key");
        assertEquals("Complete", onEdt(() -> all(dlg, JComboBox.class).get(1).getSelectedItem()));
        click(dlg, "Export private key");
        // a public key has no private part to export, a key pair has
        JComboBox keys = field(dlg, JComboBox.class, 0);
        JCheckBox withPrivate = field(dlg, JCheckBox.class, 0);
        select(keys, bob);
        assertFalse(onEdt(() -> withPrivate.isEnabled() || withPrivate.isSelected()));
        select(keys, alice);
        assertTrue(onEdt(() -> withPrivate.isEnabled()));
        click(dlg, "Export private key");
        click(dlg, "Armored file");
        click(dlg, "OK");
        File asc = new File(_home, "alice.asc");
        choose("Save", asc);
        dismiss("Key exported");
        String text = new String(Files.readAllBytes(asc.toPath()), "US-ASCII");
        assertTrue(text.startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"), text);
        assertTrue(text.trim().endsWith("-----END PGP PRIVATE KEY BLOCK-----"), text);

        run(_main._actionKeyExport);
        click(waitForDialog("Export Key"), "OK");
        File pgp = new File(_home, "alice.pgp");
        choose("Save", pgp);
        dismiss("Key exported");
        PGPPublicKeyRing ring = new PGPPublicKeyRing(Files.readAllBytes(pgp.toPath()), new BcKeyFingerprintCalculator());
        assertEquals("Alice", ring.getPublicKey().getUserIDs().next());
        assertTrue(alice.getIDLong().endsWith(Long.toHexString(ring.getPublicKey().getKeyID()).toUpperCase()));
    }

    /** Import an exported key pair after removing it; a second import finds nothing new. */
    @Test
    void importAnExportedKeyAfterRemovingIt() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        byte[] exported = _server.exportKey(alice, true, true, "Complete");
        File file = write("alice.asc", exported);
        _server.removeKey(alice, "");
        PanelKeys panel = showKeys();
        assertEquals(0, table(panel).getRowCount());

        run(_main._actionKeyImport);
        choose("Browse", file);
        dismiss("Key imported");
        assertEquals(list("Alice"), column(table(panel), 0));
        assertEquals("key pair", table(panel).getValueAt(0, 3));
        run(_main._actionKeyImport);
        choose("Browse", file);
        assertTrue(dismiss("Nothing imported").contains("No new keys found"));
    }

    /** Remove the key selected in the list. */
    @Test
    void removeKey() throws Exception
    {
        makeKey("Alice", "a");
        makeKey("Bob", "b");
        PanelKeys panel = showKeys();
        JTable table = table(panel);
        selectRow(table, "Bob");
        // in a narrow window the name is cut to fit, and No keeps the key
        int width = onEdt(() -> _main.getWidth());
        onEdt(() -> _main.setSize(300, _main.getHeight()));
        run(_main._actionKeyRemove);
        Dialog narrow = waitForDialog("Confirm key deletion");
        assertTrue(text(narrow).contains("... (" + key("Bob").getIDShort() + ")"), text(narrow));
        click(narrow, "No");
        onEdt(() -> _main.setSize(width, _main.getHeight()));

        run(_main._actionKeyRemove);
        Dialog confirm = waitForDialog("Confirm key deletion");
        assertTrue(text(confirm).contains("Bob (" + key("Bob").getIDShort() + ")"));
        click(confirm, "Yes");
        assertTrue(dismiss("Success").contains("successfully removed"));
        assertEquals(list("Alice"), column(table, 0));
        assertNull(key("Bob"));
    }

    /** Add User ID from the User ID's tab's context menu. */
    @Test
    void addUserIDFromTheUserIDsTab() throws Exception
    {
        PanelKey panel = showKey(makeKey("Alice", "a"));
        JTable table = userIDMenu(panel, null);
        assertNull(popupItem("Remove User ID..."));
        JMenuItem add = popupItem("Add new User ID...");
        later(() -> add.doClick());
        Dialog dlg = waitForDialog("Add New User ID");
        type(dlg, 0, "Alice <alice@example.com>");
        type(dlg, 1, "a");
        click(dlg, "OK");
        assertTrue(dismiss("Success").contains("User ID has been successfully added"));
        assertEquals(list("Alice", "Alice <alice@example.com>"), column(table, 0));
        assertEquals(list("Yes", "No"), column(table, 1));
    }

    /** Remove User ID from the User ID's tab, on the row selected there. */
    @Test
    void removeUserIDFromTheUserIDsTab() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        _server.addUserID(alice, "Alice <alice@example.com>", "a");
        PanelKey panel = showKey(key("Alice"));
        JTable table = userIDMenu(panel, "Alice");
        // selecting the row made it the selected user ID
        assertEquals("Alice", _main.getSelection()._userid.getName());
        JMenuItem remove = popupItem("Remove User ID...");
        later(() -> remove.doClick());
        click(waitForDialog("Confirm User ID deletion"), "Yes");
        assertTrue(dismiss("Success").contains("User ID has been successfully removed"));
        assertEquals(list("Alice <alice@example.com>"), column(table, 0));
        assertEquals("Yes", table.getValueAt(0, 1));
    }

    /** Revoke a public key with its designated revoker, and a key pair with itself. */
    @Test
    void revokeKeyByADesignatedRevokerAndByItself() throws Exception
    {
        EBSKey alice = makeKey("Alice", "a");
        // Pat names Alice as its revoker
        byte[] pat = photoKey("Pat", jpeg(), alice.getFingerprint());
        _server.importKey(pat, pat.length, false, false);
        PanelKeys panel = showKeys();
        JTable table = table(panel);
        selectRow(table, "Pat");
        run(_main._actionKeyEditRevoke);
        Dialog dlg = waitForDialog("Revoke Key");
        assertEquals(alice, onEdt(() -> all(dlg, JComboBox.class).get(1).getSelectedItem()));
        type(dlg, 0, "a");
        click(dlg, "OK");
        assertTrue(dismiss("Success").contains("successfully revoked"));
        assertEquals("Revoked", table.getValueAt(selectRow(table, "Pat"), 7));

        selectRow(table, "Alice");
        run(_main._actionKeyEditRevoke);
        Dialog self = waitForDialog("Revoke Key");
        assertEquals(alice, onEdt(() -> all(self, JComboBox.class).get(1).getSelectedItem()));
        type(self, 0, "a");
        click(self, "OK");
        assertTrue(dismiss("Success").contains("successfully revoked"));
        assertEquals("Revoked", table.getValueAt(selectRow(table, "Alice"), 7));
        assertTrue(key("Alice").isRevoked() && key("Pat").isRevoked());
    }

    /** Export the photo ID of a key imported with one to a .jpg file. */
    @Test
    void exportPhotoIDOfAnImportedKey() throws Exception
    {
        byte[] photo = jpeg();
        File file = write("pat.asc", photoKey("Pat", photo));
        _main.setSelection(_server, null, null);
        run(_main._actionKeyImport);
        choose("Browse", file);
        dismiss("Key imported");

        showKey(key("Pat"));
        run(_main._actionExportPhotoID);
        File jpg = new File(_home, "pat.jpg");
        choose("Save", jpg);
        dismiss("Key exported");
        assertArrayEquals(photo, Files.readAllBytes(jpg.toPath()));
        assertEquals(16, ImageIO.read(jpg).getWidth());
    }

    /** Refresh key list shows a key another console made. */
    @Test
    void refreshShowsKeysMadeElsewhere() throws Exception
    {
        makeKey("Alice", "a");
        PanelKeys panel = showKeys();
        // another console adds a key to the same server
        EBS other = new EBS(new EBSXMLEngine());
        other.connect("127.0.0.1", _stub.getPort(), USER, PASSWORD, "", 30000);
        other.generateNewKeyPair("Bob", 1024, "RSA", "b", "CAST5", false, null, null);
        other.disconnect();
        assertEquals(1, table(panel).getRowCount());
        run(_main._actionKeyUpdate);
        JTable table = table(panel);
        waitUntil(() -> table.getRowCount() == 2, "the refreshed list");
        assertEquals(list("Alice", "Bob"), column(table, 0));
    }
}
