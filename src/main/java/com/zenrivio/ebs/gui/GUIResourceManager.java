package com.zenrivio.ebs.gui;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

//
// Gives the images and files kept beside the classes
//
public class GUIResourceManager
{
    // icon key -> image file under Images/
    private static final String[][] ICONS = {
        { "main",                       "main.gif" },
        { "server.connected",           "server_connected.gif" },
        { "traffic",                    "traffic.gif" },
        { "logo.small",                 "logo_small.gif" },
        { "button.ok",                  "button_ok.gif" },
        { "button.cancel",              "button_cancel.gif" },
        { "tree.expanded",              "tree_expanded.gif" },
        { "tree.collapsed",             "tree_collapsed.gif" },
        { "servers",                    "servers.gif" },
        { "server.disconnected.small",  "server_disconnected_small.gif" },
        { "server.connected.small",     "server_connected_small.gif" },
        { "keys",                       "keys.gif" },
        { "key",                        "key.gif" },
        { "log",                        "log.gif" },
        { "configuration",              "configuration.gif" },
    };

    private static HashMap _icons = new HashMap();

    //
    // The icon stored under key, or null when there is none
    //
    public static synchronized ImageIcon GetIcon(String key)
    {
        if (!_icons.containsKey(key)) {
            ImageIcon icon = null;
            for (int i = 0; i < ICONS.length; i++) {
                if (ICONS[i][0].equals(key)) {
                    URL url = getResource("Images/" + ICONS[i][1]);
                    if (url != null)
                        icon = new ImageIcon(url);
                }
            }
            _icons.put(key, icon);
        }
        return (ImageIcon) _icons.get(key);
    }

    //
    // The URL of a file kept with the program, by its path, or null
    //
    public static URL getResource(String path)
    {
        return GUIResourceManager.class.getResource("/" + path);
    }
}
