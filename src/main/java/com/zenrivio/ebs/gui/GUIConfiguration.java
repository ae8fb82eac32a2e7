package com.zenrivio.ebs.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * The settings kept across runs: the objects stored by name (such as UIStyle), the default agent
 * port, the window state and the server list. They are read from a file in the user's home
 * directory when built, and written back by sync().
 */
public class GUIConfiguration
{
    public static final int DEFAULT_AGENT_PORT = 17766;

    private static final String FILE_NAME = ".ebsgui.cfg";

    private static final String KEY_AGENT_PORT   = "AgentPort";
    private static final String KEY_WINDOW_STATE = "WindowState";
    private static final String KEY_SERVERS      = "Servers";

    private File _file;
    // keyed by name; values are Serializable
    private HashMap _values;

    /**
     * Reads the configuration. One that cannot be read is reported and replaced by the defaults.
     */
    public GUIConfiguration()
    {
        _file = new File(System.getProperty("user.home"), FILE_NAME);
        _values = new HashMap();
        if (_file.exists())
        {
            try
            {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file));
                try
                {
                    _values = (HashMap) in.readObject();
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
                System.err.println("The configuration " + _file + " could not be read, defaults are used: " + ex);
            }
        }
    }

    public Object GetObject(String name)
    {
        return _values.get(name);
    }

    public void SaveObject(String name, Object value)
    {
        _values.put(name, value);
    }

    public int getAgentPort()
    {
        Integer port = (Integer) _values.get(KEY_AGENT_PORT);
        return (port != null) ? port.intValue() : DEFAULT_AGENT_PORT;
    }

    public void setAgentPort(int port)
    {
        _values.put(KEY_AGENT_PORT, new Integer(port));
    }

    /**
     * Null until a window state was saved.
     */
    public GUIMain.WindowState getWindowState()
    {
        return (GUIMain.WindowState) _values.get(KEY_WINDOW_STATE);
    }

    public void saveWindowState(GUIMain.WindowState state)
    {
        _values.put(KEY_WINDOW_STATE, state);
    }

    /**
     * The stored ServerDetails, in the order they were saved. User name and domain are never
     * null.
     */
    public Vector getServersDetails()
    {
        Vector servers = (Vector) _values.get(KEY_SERVERS);
        if (servers == null)
            return new Vector();
        for (int i = 0; i < servers.size(); i++)
        {
            ManagedServer.ServerDetails details = (ManagedServer.ServerDetails) servers.get(i);
            if (details._username == null)
                details._username = "";
            if (details._domain == null)
                details._domain = "";
        }
        return servers;
    }

    public void removeAllServerDetails()
    {
        _values.remove(KEY_SERVERS);
    }

    public void saveServerDetails(ManagedServer server)
    {
        Vector servers = (Vector) _values.get(KEY_SERVERS);
        if (servers == null)
        {
            servers = new Vector();
            _values.put(KEY_SERVERS, servers);
        }
        servers.add(server.getServerDetails());
    }

    /**
     * Writes the configuration; a failure is reported and the run goes on.
     */
    public void sync()
    {
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
            try
            {
                out.writeObject(_values);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception ex)
        {
            System.err.println("The configuration " + _file + " could not be written: " + ex);
        }
    }
}
