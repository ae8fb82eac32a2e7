package com.zenrivio.ebs.gui;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Builds, parses and writes the XML documents exchanged with the server, and reads the typed
 * values of their attributes.
 */
public class EBSXMLEngine
{
    private static final String ATTR_RC    = "rc";
    private static final String ELEM_ERROR = "error";

    private DocumentBuilder _builder;

    public EBSXMLEngine()
    {
        try
        {
            _builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException ex)
        {
            throw new GUIUnknownError(ex);
        }
    }

    /**
     * A new empty document.
     */
    public synchronized Document getNewDocument()
    {
        return _builder.newDocument();
    }

    /**
     * Parses the text of a document.
     */
    public synchronized Document parse(String text)
        throws GUIXMLException
    {
        try
        {
            return _builder.parse(new InputSource(new StringReader(text)));
        }
        catch (Exception ex)
        {
            throw new GUIXMLException(ex);
        }
    }

    /**
     * The node as compact XML text; characters outside US-ASCII are written as references.
     */
    public String nodeToString(Node node)
        throws GUIXMLException
    {
        StringWriter writer = new StringWriter();
        write(node, new StreamResult(writer), "US-ASCII", false);
        return writer.toString();
    }

    /**
     * Writes the document, indented, to the writer.
     */
    public void print(Document doc, PrintWriter out)
    {
        try
        {
            write(doc, new StreamResult(out), "UTF-8", true);
        }
        catch (GUIXMLException ex)
        {
            throw new GUIUnknownError(ex);
        }
        out.flush();
    }

    private void write(Node node, StreamResult result, String encoding, boolean indent)
        throws GUIXMLException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.transform(new DOMSource(node), result);
        }
        catch (Exception ex)
        {
            throw new GUIXMLException(ex);
        }
    }

    /**
     * The rc attribute of a reply's root element.
     */
    public static int getReplyCompletionCode(Document reply)
    {
        return Integer.parseInt(reply.getDocumentElement().getAttribute(ATTR_RC));
    }

    /**
     * The text of a reply's error element; empty when there is none.
     */
    public static String getReplyError(Document reply)
    {
        Node error = reply.getElementsByTagName(ELEM_ERROR).item(0);
        return (error == null) ? "" : error.getTextContent();
    }

    /**
     * yes, true and on (in any case) read as true; anything else, or no attribute, as false.
     */
    public static boolean booleanFromAttribute(Element elem, String name)
    {
        String value = elem.getAttribute(name);
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") ||
            value.equalsIgnoreCase("on");
    }

    public static void booleanToAttribute(Element elem, String name, boolean value)
    {
        elem.setAttribute(name, value ? "yes" : "no");
    }

    /**
     * A missing or malformed number reads as 0.
     */
    public static int integerFromAttribute(Element elem, String name)
    {
        try
        {
            return Integer.parseInt(elem.getAttribute(name).trim());
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }

    /**
     * Dates are read as yyyy-MM-dd HH:mm:ss, or as yyyy-MM-dd. A missing or malformed date reads
     * as null, meaning none.
     */
    public static Date dateFromAttribute(Element elem, String name)
    {
        String value = elem.getAttribute(name).trim();
        int[] formats = { EBSDateFormat.FORMAT_DATE_TIME, EBSDateFormat.FORMAT_DATE };
        for (int i = 0; i < formats.length && value.length() > 0; i++)
        {
            try
            {
                return new EBSDateFormat(formats[i]).parse(value);
            }
            catch (ParseException ex)
            {
                // try the next format
            }
        }
        return null;
    }
}
