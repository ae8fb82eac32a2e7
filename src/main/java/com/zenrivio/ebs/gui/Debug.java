package com.zenrivio.ebs.gui;

import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

  /**
   * <code>Debug</code> is a <b>Utility Class</b> that provides various debugging
   * helper methods.
   */

public class Debug {

    /**
     * Prints the calling chain of the current execution point to
     * STDOUT.
     *
     * @param nDepth depth of the calling chain to print.
     */
    public static void PrintStackTrace(int nDepth) {
        // A depth of zero or less prints nothing.
        if (nDepth > 0) {
            // Frame 0 is this method, so the caller starts at index 1 and the loop starts there.
            StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
            // The depth is capped at the last valid index. For example, with 10 frames and a
            // requested depth of 20, frames 1 to 9 are printed.
            if (nDepth > stack.length - 1)
                nDepth = stack.length - 1;
            for (int i=1; i <= nDepth; i++) {
                // This cuts the package off the frame text. For example,
                // "com.x.Foo.bar(Foo.java:12)" becomes "Foo.bar(Foo.java:12)".
                System.out.println( (i > 1 ? "called from " : "")
                                         + stack[i].toString().substring(
                                            stack[i].getClassName()
                                                    .lastIndexOf('.') + 1));
            }
        }
    }

    /**
     * Returns the source file of the currently executed context.
     *
     * @return the name of the source file from which is called.
     */
    public static String GetCurrentFile() {
        // Index 1 is the direct caller. Wrapping this call in another helper would report the
        // helper's file instead.
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        // StackTraceElement returns null here when the class has no source file information.
        return stack[1].getFileName();
    }
    
    
    /**
     * Returns the source code line of the currently executed context.
     *
     * @return the number of the source code line from which is called.
     */
    public static int GetCurrentLine() {
        // Index 1 is the direct caller. The result is negative when line information is
        // unavailable.
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        return stack[1].getLineNumber();
    }
    
    /**
     * Handles an <code>Exception</code> by notifying the user via a {@link JOptionPane}.
     *
     * @param x the <code>Exception</code> which to notify the user about.
     */
    public static void NotifyException(Exception x) {
        // stack[1] is the method that caught the exception and called this one, and stack[2] is
        // that method's caller. Both are read, so this must be called from a method that itself
        // has a caller.
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        String strInfo = "An error has occurred.\n\n" +
                         "Error details:\n" +
                         x.toString() + "\n" +
                         "Caught in:  " + stack[1].toString().substring(stack[1].getClassName().lastIndexOf('.') + 1) + "\n" +
                         "Called from:  " + stack[2].toString().substring(stack[2].getClassName().lastIndexOf('.') + 1) + "\n";

        // JOptionPane does not wrap by default, so this override breaks long exception texts into
        // lines of at most 80 characters.
        JOptionPane optionPane = new JOptionPane(strInfo, JOptionPane.WARNING_MESSAGE) {
                                        public int getMaxCharactersPerLineCount() { return 80; }
                                 };
        // The dialog is modal, so this call returns only after the user dismisses it; then it is
        // disposed.
        JDialog dialog = optionPane.createDialog(GUIMain.getMainWindow(), "Warning");
        dialog.show();
        dialog.dispose();
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     */
    public static void trace(String szMessage) {
        // Each overload captures its own stack so that index 1 is always the code that called
        // trace. Delegating from one overload to another would shift that index to the delegating
        // overload.
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        System.out.println("[TRACE] " + szMessage);
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param param the parameter to insert into the message
     */
    public static void trace(String szMessage, Object param) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        // The message is a MessageFormat pattern with {0} placeholders. Single quotes act as
        // escapes, so "it's" loses its apostrophe, and a malformed pattern throws
        // IllegalArgumentException.
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, param));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param param1 the parameter to insert into the message
     * @param param2 the parameter to insert into the message
     */
    public static void trace(String szMessage, Object param1, Object param2) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, param1, param2));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param param1 the parameter to insert into the message
     * @param param2 the parameter to insert into the message
     * @param param3 the parameter to insert into the message
     */
    public static void trace(String szMessage, Object param1, Object param2, Object param3) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, param1, param2, param3));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param param1 the parameter to insert into the message
     * @param param2 the parameter to insert into the message
     * @param param3 the parameter to insert into the message
     * @param param4 the parameter to insert into the message
     */
    public static void trace(String szMessage, Object param1, Object param2, Object param3, Object param4) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, param1, param2, param3, param4));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param param1 the parameter to insert into the message
     * @param param2 the parameter to insert into the message
     * @param param3 the parameter to insert into the message
     * @param param4 the parameter to insert into the message
     * @param param5 the parameter to insert into the message
     */
    public static void trace(String szMessage, Object param1, Object param2, Object param3, Object param4, Object param5) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, param1, param2, param3, param4, param5));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param param1 the parameter to insert into the message
     * @param param2 the parameter to insert into the message
     * @param param3 the parameter to insert into the message
     * @param param4 the parameter to insert into the message
     * @param param5 the parameter to insert into the message
     * @param param6 the parameter to insert into the message
     */
    public static void trace(String szMessage, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, param1, param2, param3, param4, param5, param6));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a text to <tt>stdout</tt> and provides debugging information like calling context and stack
     *
     * @param szMessage the text which to print to <tt>stdout</tt>.
     * @param arrParams the parameters to insert into the message
     */
    public static void trace(String szMessage, Object[] arrParams) {
        StackTraceElement[] stack = (new Throwable()).fillInStackTrace().getStackTrace();
        // Array element n fills {n}. A placeholder with no matching element is printed as the
        // literal "{n}".
        System.out.println("[TRACE] " + MessageFormat.format(szMessage, arrParams));
        System.out.println("\tat " + stack[1].toString());
    }

    /**
     * Prints a subtree of a {@link org.w3c.dom.Document} to a {@link StringBuffer}
     *
     * @param nodeRoot the <code>Node</code> which to print out including all child nodes.
     * @param stringBuffer the {@link StringBuffer} to which to write the node structure.
     */
    public static void DumpNode(Node nodeRoot, StringBuffer stringBuffer) {
        Node node;

        // The indent is the node's depth in the whole document, not its depth below the subtree
        // root. A Document node gets 0 tabs and its root element gets 1. This walk is repeated for
        // every node visited.
        int nLevel = 0;
        node = nodeRoot.getParentNode();
        while (node != null) {
            nLevel++;
            node = node.getParentNode();
        }

        String strIndent = "";
        for (int i=0; i < nLevel; i++)
            strIndent += "\t";

        // Each node produces one line in the form name="value", or name=null when the node has no
        // value, as with elements.
        stringBuffer.append(strIndent + nodeRoot.getNodeName() + "=");
        if (nodeRoot.getNodeValue() != null)
            stringBuffer.append("\"" + nodeRoot.getNodeValue() + "\"");
        else
            stringBuffer.append("null");

        // Attributes follow on the same line, for example { id="7" lang="en" }. Nodes other than
        // elements have none.
        if (nodeRoot.hasAttributes()) {
            NamedNodeMap nodeMap = nodeRoot.getAttributes();

            stringBuffer.append(" { ");
            for (int i=0; i < nodeMap.getLength(); i++) {
                stringBuffer.append(nodeMap.item(i).getNodeName() + "=");
                if (nodeMap.item(i).getNodeValue() != null)
                    stringBuffer.append("\"" + nodeMap.item(i).getNodeValue() + "\"");
                else
                    stringBuffer.append("null");
                stringBuffer.append(" ");
            }
            stringBuffer.append("}");
        }

        stringBuffer.append("\n");

        NodeList nodeList = nodeRoot.getChildNodes();
        // Children are visited in document order, so the recursion depth equals the depth of the
        // subtree.
        for (int i=0; i < nodeList.getLength(); i++) {
            DumpNode(nodeList.item(i), stringBuffer);
        }
    }


}
