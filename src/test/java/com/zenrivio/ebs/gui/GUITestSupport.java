package com.zenrivio.ebs.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.zenrivio.ebs.stub.StubServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

/**
 * Shared by the GUI tests: a main window in a fresh home directory, the stand-in server, and the
 * modal dialogs the program opens. Run under Xvfb.
 */
class GUITestSupport
{
    static final String USER = "admin";
    static final String PASSWORD = "secret";

    /** Points user.home at a new temporary folder, so the configuration starts empty. */
    static File newHome() throws Exception
    {
        File home = Files.createTempDirectory("ebsgui").toFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    /** Builds and shows the main window as GUIMain.main does, in the current user.home. */
    static GUIMain startMain() throws Exception
    {
        return onEdt(() -> {
            GUIConfiguration conf = new GUIConfiguration();
            if (conf.GetObject("UIStyle") == null)
                conf.SaveObject("UIStyle", GUIMain.UISTYLE_DECORATED);
            GUIMain main = new GUIMain(conf);
            main.setVisible(true);
            return main;
        });
    }

    static StubServer startStub() throws Exception
    {
        StubServer stub = new StubServer(0, USER, PASSWORD);
        stub.start();
        return stub;
    }

    /** Adds the stand-in to the server list, as Server > Add does. */
    static ManagedServer addServer(GUIMain main, StubServer stub) throws Exception
    {
        ManagedServer server = new ManagedServer(main, "stub", "127.0.0.1", stub.getPort(), USER, "", null);
        onEdt(() -> main.doServerAddUI(server));
        return server;
    }

    /**
     * Adds the stand-in and connects to it as Server > Connect does, dismissing the no-licence
     * warning.
     */
    static ManagedServer connect(GUIMain main, StubServer stub) throws Exception
    {
        ManagedServer server = addServer(main, stub);
        onEdt(() -> main.doServerOpen(server, PASSWORD));
        click(waitForDialog("License file problem"), "OK");
        waitUntil(() -> server.isConnected() && main.isEnabled(), "connected");
        flushEdt();
        return server;
    }

    static void onEdt(Runnable task) throws Exception
    {
        onEdt(() -> { task.run(); return null; });
    }

    static <T> T onEdt(Callable<T> task) throws Exception
    {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = task.call(); }
            catch (Exception ex) { error[0] = ex; }
        });
        if (error[0] != null)
            throw error[0];
        return (T) result[0];
    }

    /** Runs a task that opens a modal dialog, without waiting for it. */
    static void later(Runnable task)
    {
        SwingUtilities.invokeLater(task);
    }

    static void flushEdt() throws Exception
    {
        onEdt(() -> {});
    }

    static void waitUntil(BooleanSupplier condition, String what) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Waits for a showing dialog with the title. */
    static Dialog waitForDialog(String title) throws Exception
    {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                    found[0] = (Dialog) w;
            return found[0] != null;
        }, "dialog " + title);
        flushEdt();
        return found[0];
    }

    /** The text of every label-like component below the container, joined by new lines. */
    static String text(Container container) throws Exception
    {
        return onEdt(() -> {
            StringBuffer sb = new StringBuffer();
            for (Component c : all(container, Component.class))
            {
                if (c instanceof javax.swing.JLabel)
                    sb.append(((javax.swing.JLabel) c).getText()).append('\n');
                else if (c instanceof javax.swing.JTextArea)
                    sb.append(((javax.swing.JTextArea) c).getText()).append('\n');
            }
            return sb.toString();
        });
    }

    /** Clicks the button with the text, and waits until the click has been handled. */
    static void click(Container container, String text) throws Exception
    {
        AbstractButton button = onEdt(() -> {
            for (AbstractButton b : all(container, AbstractButton.class))
                if (text.equals(b.getText()))
                    return b;
            return null;
        });
        if (button == null)
            fail("no button " + text);
        later(() -> button.doClick());
        flushEdt();
    }

    /** Chooses a menu item of the main window; a modal dialog it opens is left open. */
    static void menu(GUIMain main, String menu, String item) throws Exception
    {
        javax.swing.JMenuItem found = onEdt(() -> {
            javax.swing.JMenuBar bar = main.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++)
                if (bar.getMenu(i) != null && menu.equals(bar.getMenu(i).getText()))
                    for (Component c : bar.getMenu(i).getMenuComponents())
                        if (c instanceof javax.swing.JMenuItem && item.equals(((javax.swing.JMenuItem) c).getText()))
                            return (javax.swing.JMenuItem) c;
            return null;
        });
        if (found == null)
            fail("no menu item " + menu + " > " + item);
        if (!found.isEnabled())
            fail("menu item " + menu + " > " + item + " is disabled");
        later(() -> found.doClick());
        flushEdt();
    }

    /** Follows a link of an HTML page as a click on it does. */
    static void follow(GUIHTMLPane pane, String href) throws Exception
    {
        later(() -> pane.fireHyperlinkUpdate(new javax.swing.event.HyperlinkEvent(pane,
            javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, href)));
        flushEdt();
    }

    /** The panel shown on the right of the main window. */
    static Container right(GUIMain main) throws Exception
    {
        return onEdt(() -> (Container) ((GUISplitPane) main.getContentPane()).getRightComponent());
    }

    /** The first HTML page of the panel on the right: the start page, a server page or a header. */
    static GUIHTMLPane page(GUIMain main) throws Exception
    {
        Container right = right(main);
        return onEdt(() -> all(right, GUIHTMLPane.class).firstElement());
    }

    /** Waits until the page on the right holds the text. */
    static void waitForPage(GUIMain main, String text) throws Exception
    {
        waitUntil(() -> {
            try { return page(main).getText().contains(text); }
            catch (Exception ex) { return false; }
        }, "a page with " + text);
    }

    /** Types into the index'th text field below the container. */
    static void type(Container container, int index, String text) throws Exception
    {
        onEdt(() -> all(container, JTextComponent.class).get(index).setText(text));
    }

    /** Clicks a mouse button on the component at the point, as a user does. */
    static void mouse(Component c, int x, int y, boolean popup) throws Exception
    {
        int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        int mask = popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        later(() -> {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, x, y, 1, popup, button));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, button));
        });
        flushEdt();
    }

    /** Clicks the heading of a table's column, as the user does to sort by it. */
    static void clickHeader(JTable table, int column) throws Exception
    {
        onEdt(() -> {
            JTableHeader header = table.getTableHeader();
            Rectangle r = header.getHeaderRect(column);
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                header.dispatchEvent(new MouseEvent(header, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** The showing menu item of a context menu with the text. */
    static JMenuItem popupItem(String text) throws Exception
    {
        return onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    for (JMenuItem item : all(w, JMenuItem.class))
                        if (item.isShowing() && text.equals(item.getText()))
                            return item;
            return null;
        });
    }

    /** Right-clicks the component at the point and chooses the item of the context menu. */
    static void contextMenu(Component c, int x, int y, String item) throws Exception
    {
        mouse(c, x, y, true);
        JMenuItem found = popupItem(item);
        assertNotNull(found, "no menu item " + item);
        later(() -> found.doClick());
        flushEdt();
    }

    /** The components of a class below the container, depth first. */
    static <T> Vector<T> all(Container container, Class<T> type)
    {
        Vector<T> found = new Vector<T>();
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }
}
