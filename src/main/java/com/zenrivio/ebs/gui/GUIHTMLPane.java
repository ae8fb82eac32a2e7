/*
 * Shows read-only HTML and routes each hyperlink event, by its type, to one of three protected
 * hooks that do nothing here, so a subclass overrides only the ones it needs.
 */
package com.zenrivio.ebs.gui;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

//
// Read-only HTML view that hands its link
// events to the methods below
//
public class GUIHTMLPane extends JEditorPane
{
    public GUIHTMLPane()
    {
        setContentType("text/html");
        setEditable(false);
        addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only activated, entered and exited events reach a hook; an event of any other
                // type is dropped.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    linkActivated(e);
                else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED)
                    linkEntered(e);
                else if (e.getEventType() == HyperlinkEvent.EventType.EXITED)
                    linkExited(e);
            }
        });
    }

    protected void linkActivated(HyperlinkEvent e) {}
    protected void linkEntered(HyperlinkEvent e) {}
    protected void linkExited(HyperlinkEvent e) {}
}
