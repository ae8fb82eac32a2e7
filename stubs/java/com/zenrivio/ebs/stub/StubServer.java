/*
 * Stand-in for the key-management server that the program administers: the real server cannot
 * be had here. It listens on 127.0.0.1, sends the byte 1, runs EBSCommSocket.serverHandshake with
 * no key, then answers the XML commands the program sends (src/main/java/com/zenrivio/ebs/gui/EBS.java).
 * It always answers licensed="no": the program's licence check stays in force.
 *
 * Start: StubServer [port [username [password]]]
 */
package com.zenrivio.ebs.stub;

import com.zenrivio.ebs.gui.GUIConfiguration;
import com.zenrivio.ebs.gui.comm.EBSCommSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class StubServer
{
    /** A command that fails: its completion code and error text. */
    public static class Failure extends Exception
    {
        final int _rc;

        public Failure(int rc, String text)
        {
            super(text);
            _rc = rc;
        }
    }

    private final String _username;
    private final String _password;
    private final ServerSocket _listener;
    private final DocumentBuilder _builder;
    private final StubKeys _keys;

    // the configuration, in order: aliases as {code, command}, values as {lower-cased name, text}
    private Vector _aliases = new Vector();
    private Vector _values = new Vector();
    private HashMap _types = new HashMap();      // lower-cased name -> "boolean" or "integer"
    private Vector _switches = new Vector();
    private Vector _log = new Vector();          // one Element per handled command

    public StubServer(int port, String username, String password)
        throws Exception
    {
        _username = username;
        _password = password;
        _builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        _keys = new StubKeys();
        loadData();
        _listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        {
            public Socket accept() throws IOException
            {
                EBSCommSocket socket = new EBSCommSocket();
                implAccept(socket);
                socket.wrapStreams();
                return socket;
            }
        };
    }

    public int getPort()
    {
        return _listener.getLocalPort();
    }

    /** Accepts connections on a daemon thread, each served on its own thread. */
    public void start()
    {
        Thread acceptor = new Thread("stub-accept")
        {
            public void run()
            {
                while (!_listener.isClosed())
                {
                    try
                    {
                        final EBSCommSocket socket = (EBSCommSocket) _listener.accept();
                        Thread worker = new Thread("stub-connection")
                        {
                            public void run() { serve(socket); }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    }
                    catch (IOException ex)
                    {
                        // closed
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException
    {
        _listener.close();
    }

    /** Loads the configuration and the command-line switches from stubs/data/stub.xml. */
    private void loadData() throws Exception
    {
        InputStream in = StubServer.class.getResourceAsStream("/stub.xml");
        Document data = _builder.parse(in);
        in.close();
        Element conf = (Element) data.getElementsByTagName("configuration").item(0);
        setConfiguration(conf);
        NodeList values = ((Element) conf.getElementsByTagName("values").item(0)).getElementsByTagName("*");
        for (int i = 0; i < values.getLength(); i++)
        {
            Element value = (Element) values.item(i);
            if (value.getAttribute("type").length() > 0)
                _types.put(value.getTagName().toLowerCase(), value.getAttribute("type"));
        }
        NodeList switches = data.getElementsByTagName("switch");
        for (int i = 0; i < switches.getLength(); i++)
            _switches.add(((Element) switches.item(i)).getAttribute("id"));
    }

    private void serve(EBSCommSocket socket)
    {
        try
        {
            OutputStream out = socket.getOutputStream();
            out.write(1);
            out.flush();
            socket.setSecure(true);
            socket.serverHandshake(new SecureRandom(), null, null);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] user = new String[1];    // the authenticated user, if any
            while (true)
            {
                int length = in.readInt();
                if (length <= 0)
                    break;
                byte[] body = new byte[length];
                in.readFully(body);
                Document command;
                synchronized (this)
                {
                    command = _builder.parse(new java.io.ByteArrayInputStream(body));
                }
                String type = command.getDocumentElement().getAttribute("type");
                Element data = (Element) command.getElementsByTagName("data").item(0);
                byte[] reply = answer(type, data, user);
                // header and body in one write, so they travel in one packet
                byte[] message = new byte[4 + reply.length];
                message[0] = (byte) (reply.length >>> 24);
                message[1] = (byte) (reply.length >>> 16);
                message[2] = (byte) (reply.length >>> 8);
                message[3] = (byte) reply.length;
                System.arraycopy(reply, 0, message, 4, reply.length);
                out.write(message);
                out.flush();
            }
        }
        catch (Exception ex)
        {
            // the client went away or broke the protocol
        }
        finally
        {
            try { socket.close(); } catch (IOException ex) {}
        }
    }

    /** Runs one command and logs it; returns the reply's text. */
    private synchronized byte[] answer(String type, Element data, String[] user)
        throws Exception
    {
        Date start = new Date();
        Document reply = _builder.newDocument();
        Element response = reply.createElement("response");
        reply.appendChild(response);
        Element error = reply.createElement("error");
        response.appendChild(error);
        int rc = 0;
        try
        {
            handle(type, data, user, response);
        }
        catch (Failure f)
        {
            rc = f._rc;
            error.setTextContent(f.getMessage());
        }
        catch (RuntimeException ex)
        {
            rc = 1;
            error.setTextContent("Malformed command: " + ex);
        }
        response.setAttribute("rc", Integer.toString(rc));
        log(type, data, (user[0] != null) ? user[0] : data.getAttribute("username"), start, rc);

        StringWriter text = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
        transformer.transform(new DOMSource(reply), new StreamResult(text));
        return text.toString().getBytes("US-ASCII");
    }

    private void handle(String type, Element data, String[] user, Element response)
        throws Failure
    {
        Document doc = response.getOwnerDocument();
        if (type.equals("auth"))
        {
            user[0] = null;
            if (!_username.equals(data.getAttribute("username")) || !_password.equals(data.getAttribute("password")))
                throw new Failure(3, "Authentication failed for user " + data.getAttribute("username"));
            user[0] = _username;
            Element info = doc.createElement("info");
            info.setAttribute("log", "yes");
            info.setAttribute("licensed", "no");
            info.setAttribute("platform", System.getProperty("os.name").startsWith("Windows") ? "Windows" : "UNIX");
            response.appendChild(info);
        }
        else if (user[0] == null)
        {
            throw new Failure(3, "Not authenticated");
        }
        else if (type.equals("conf-get"))
        {
            Element conf = doc.createElement("configuration");
            Element aliases = doc.createElement("aliases");
            for (int i = 0; i < _aliases.size(); i++)
            {
                String[] alias = (String[]) _aliases.get(i);
                Element elem = doc.createElement("alias");
                elem.setAttribute("code", alias[0]);
                elem.setAttribute("command", alias[1]);
                aliases.appendChild(elem);
            }
            conf.appendChild(aliases);
            Element values = doc.createElement("values");
            for (int i = 0; i < _values.size(); i++)
            {
                String[] value = (String[]) _values.get(i);
                Element elem = doc.createElement(value[0]);
                if (_types.containsKey(value[0]))
                    elem.setAttribute("type", (String) _types.get(value[0]));
                elem.setTextContent(value[1]);
                values.appendChild(elem);
            }
            conf.appendChild(values);
            response.appendChild(conf);
        }
        else if (type.equals("conf-set"))
        {
            setConfiguration(data);
        }
        else if (type.equals("log-get"))
        {
            Element transactions = doc.createElement("transactions");
            for (int i = 0; i < _log.size(); i++)
                transactions.appendChild(doc.importNode((Element) _log.get(i), true));
            response.appendChild(transactions);
        }
        else if (type.equals("get-cmdline-options"))
        {
            for (int i = 0; i < _switches.size(); i++)
            {
                Element sw = doc.createElement("switch");
                sw.setAttribute("id", (String) _switches.get(i));
                response.appendChild(sw);
            }
        }
        else
        {
            _keys.handle(type, data, response);
        }
    }

    /** Replaces the aliases and values by those below the element; empty values are unset. */
    private void setConfiguration(Element conf)
    {
        _aliases = new Vector();
        NodeList aliases = conf.getElementsByTagName("alias");
        for (int i = 0; i < aliases.getLength(); i++)
        {
            Element alias = (Element) aliases.item(i);
            _aliases.add(new String[] { alias.getAttribute("code"), alias.getAttribute("command") });
        }
        _values = new Vector();
        NodeList values = ((Element) conf.getElementsByTagName("values").item(0)).getElementsByTagName("*");
        for (int i = 0; i < values.getLength(); i++)
        {
            String text = values.item(i).getTextContent();
            if (text.length() > 0)
                _values.add(new String[] { values.item(i).getNodeName().toLowerCase(), text });
        }
    }

    /** Records a handled command; passwords and passphrases are left out of its command line. */
    private void log(String type, Element data, String user, Date start, int rc)
    {
        StringBuffer cmdline = new StringBuffer();
        NamedNodeMap attributes = data.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            String name = attributes.item(i).getNodeName();
            if (name.equals("password") || name.equals("passphrase"))
                continue;
            if (cmdline.length() > 0)
                cmdline.append(' ');
            cmdline.append(name + "=" + attributes.item(i).getNodeValue());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Element transaction = _builder.newDocument().createElement("transaction");
        transaction.setAttribute("op", type);
        transaction.setAttribute("cmdline", cmdline.toString());
        transaction.setAttribute("username", user);
        transaction.setAttribute("start", format.format(start));
        transaction.setAttribute("end", format.format(new Date()));
        transaction.setAttribute("rc", Integer.toString(rc));
        _log.add(transaction);
    }

    public static void main(String[] args) throws Exception
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : GUIConfiguration.DEFAULT_AGENT_PORT;
        String username = (args.length > 1) ? args[1] : "admin";
        String password = (args.length > 2) ? args[2] : "admin";
        StubServer server = new StubServer(port, username, password);
        server.start();
        System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort() + " for user " + username);
        Thread.currentThread().join();
    }
}
