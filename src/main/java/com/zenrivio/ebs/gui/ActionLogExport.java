package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Action that writes the selected server's log to a file the user picks, as XML or CSV.
 */
class ActionLogExport extends GUIStatusAwareAction
{
	public ActionLogExport()
	{
		super("Export Log...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		ManagedServer server = status._server;
		setEnabled(server != null && server.isConnected() && server.hasLog());
	}

	public void actionPerformed(ActionEvent event)
	{
		Vector batch = null;
		final ManagedServer server = _parent.getSelection()._server;
		try
		{
			// The log is fetched before the file chooser opens, so a fetch failure shows its error
			// and no file dialog appears.
			batch = server.getLog();
		}
		catch (GUIException e)
		{
			_parent.showRequestFailureDialog(e);
			return;
		}
		int batchSize = batch.size();

		// Get filename
		JFileChooser fileChooser = new JFileChooserWithOverwrite();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		ExtensionFileFilter filterXML = new ExtensionFileFilter(".xml", "XML files");
		ExtensionFileFilter filterCSV = new ExtensionFileFilter(".csv", "CSV files");
		fileChooser.addChoosableFileFilter(filterXML);
		fileChooser.addChoosableFileFilter(filterCSV);
		// With the accept-all filter gone, the chosen filter is XML or CSV and decides the output
		// format.
		fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
		if (fileChooser.showSaveDialog(_parent) != JFileChooser.APPROVE_OPTION)
			return;

		// Go write the bloody thing
		try
		{

			// Create our streams
			FileOutputStream fos = new FileOutputStream(fileChooser.getSelectedFile());
			// Output is always UTF-8, whatever the platform default encoding is.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			// Now, what format do we want?
			if (fileChooser.getFileFilter() == filterXML)
			{
				// Construct an XML document
				Document xml = _parent.getXMLEngine().getNewDocument();

				// Output the root element
				Element root = xml.createElement("transactions");
				xml.appendChild(root);

				// Output all transactions
				for (int i = 0; i < batchSize; i++)
				{
					EBSTransaction trans = (EBSTransaction) batch.get(i);
					root.appendChild(trans.toXML(xml));
				}

				// Output it
				_parent.getXMLEngine().print(xml, out);
			}
			else if (fileChooser.getFileFilter() == filterCSV)
			{
				// Both timestamps use the same date and time pattern.
				DateFormat dateFormatter = new EBSDateFormat(EBSDateFormat.FORMAT_DATE_TIME);

				// CSV output
				for (int i = 0; i < batchSize; i++)
				{
					EBSTransaction trans = (EBSTransaction) batch.get(i);
					// One line per transaction, with fields in this order: start, end, user, op,
					// command line, return code.
					out.println(dateFormatter.format(trans.getStart())
							+ "," + dateFormatter.format(trans.getEnd())
							+ "," + csvField(trans.getUsername())
							+ "," + csvField(trans.getOp())
							+ "," + csvField(trans.getCmdline())
							+ "," + trans.getRc());
				}
			}

			// Close it off. The writer keeps its errors to itself, so they are asked for.
			out.close();
			fos.close();
			if (out.checkError())
				throw new IOException("The log could not be written to " + fileChooser.getSelectedFile());

			JOptionPane.showMessageDialog(_parent, 
					"Log exported successfully.",
					"Log exported", JOptionPane.INFORMATION_MESSAGE);

		}
		catch (IOException e)
		{
			// The IOException is wrapped so it reaches the same failure dialog as server errors.
			_parent.showRequestFailureDialog(new GUIIOException(e));
		}
	}

	/**
	 * A text field of a CSV line: one holding a comma, a double quote or a line break is put in
	 * double quotes, with its own double quotes doubled.
	 */
	private static String csvField(String text)
	{
		if (text == null || (text.indexOf(',') < 0 && text.indexOf('"') < 0
				&& text.indexOf('\n') < 0 && text.indexOf('\r') < 0))
			return text;
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}
}
