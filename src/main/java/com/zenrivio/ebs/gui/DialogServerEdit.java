/*
 * Shows a modal dialog for entering or editing a managed server's description, host, port,
 * username and optional domain. Passing existing details switches it into edit mode: the fields
 * are prefilled, the description is locked and the duplicate-name check is skipped. Pressing OK
 * strips bracketed text from every field, validates the fields in order, and closes the dialog
 * only on success. Callers then read the values through the getters. The 'Local machine' checkbox
 * drives the host field through itemStateChanged, filling in localhost and disabling the field
 * while it is ticked.
 */
package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DialogServerEdit extends GUIDialog implements ActionListener, ItemListener {

  /**
   * Compared case-insensitively in edit mode, so a stored host of 'LocalHost' also ticks the
   * checkbox.
   */
  private static final String LOCAL_HOST = "localhost";
  /**
   * Ports below this are rejected, so 80 fails while 8443 passes.
   */
  private static final int MIN_PORT = 1024;
  private static final int MAX_PORT = 65535;
  
  // True when an existing server is being edited
  private boolean _isEdit=false;

  private JTextField _descField;
  private JTextField _serverField;
  private JTextField _portField;
  private JTextField _usernameField;
  private JTextField _domainField;
  private JCheckBox _localServerCB;
  private JButton _buttonOK;
  private JButton _buttonCancel;
  private GUIMain _owner;

  public DialogServerEdit(GUIMain mainGUI, ManagedServer.ServerDetails details)  {
  	super(mainGUI, "Server Details", true);
  	_owner=mainGUI;
  	_descField = new JTextField( 30 );
  	_serverField = new JTextField(30);
  	// A new server starts with the configured default agent port, and edit mode overwrites it
  	// below.
  	_portField=new JTextField(Integer.toString(_owner.getConfiguration().getAgentPort()),30);
  	_usernameField=new JTextField(30);
  	_domainField=new JTextField(30);
  	_buttonOK=new JButton("OK");
  	_buttonCancel=new JButton("Cancel");
  	_localServerCB = new JCheckBox("Local machine");
  	_localServerCB.addItemListener(this);
  	_buttonOK.addActionListener(this);
  	_buttonCancel.addActionListener(this);
  	    
  	// Check for edit-mode
  	if (details != null) {
  		_isEdit=true;
  		// When editing, the description cannot be changed, and validateData skips the uniqueness
  		// check in this mode.
  		_descField.setEnabled(false);
  		_descField.setText(details._desc);
  		_serverField.setText(details._hostname);
  		_portField.setText(Integer.toString(details._port));
  		_usernameField.setText(details._username);
  		_domainField.setText(details._domain);
  		// The item listener is already registered, so ticking the box here also runs
  		// itemStateChanged and disables the host field.
  		if (details._hostname.equalsIgnoreCase(LOCAL_HOST))
  		  _localServerCB.setSelected(true);	
  	}
  
  	JForm form = new JForm();
  	// Make the content nicer by resetting some parameters
  	form.setRowGap(6);
  	form.setColumnGap(5);
	form.setInsets(3, 10, 8, 10);
  	setContentPane(form);
  	
  	// Fields below the server address are padded by the checkbox width so they line up
  	int width = _localServerCB.getPreferredSize().width;
  	// Fix the size of the local-machine-cb so it fits better with the text box for the server-address
  	_localServerCB.setPreferredSize(new Dimension(_localServerCB.getPreferredSize().width, 
  											_serverField.getPreferredSize().height));
  	// The server row ends with a 3-pixel gap plus the checkbox. The rows below are padded by 3
  	// plus the checkbox width (for example 3 + 110 = 113) so that all rows end at the same edge.
  	// The form width is then fixed at 460 pixels whatever the layout computed.
  	form.add
	  (new JForm.LabelledField[] {
         JForm.RFormField("Description:", _descField, JForm.HorizontalSpace(3)),
         JForm.RFormField("Server Address:", _serverField, JForm.HorizontalSpace(3), _localServerCB),
         JForm.RFormField("Port:", _portField, JForm.HorizontalSpace(3 + width)),
         JForm.RFormField("Username:", _usernameField, JForm.HorizontalSpace(3 + width)),
         JForm.RFormField("Domain (if applicable):", _domainField, JForm.HorizontalSpace(3 + width)),
		 JForm.VerticalSpace(2), 		 
         JForm.FormField(null, JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue())
	  });
	  
	  // Make form size reasonable
	  form.setPreferredSize(new Dimension(435 + 25, form.getPreferredSize().height));
	  
  	// Pressing Enter triggers OK and its validation.
  	getRootPane().setDefaultButton(_buttonOK);

  	setResizable(false);
  	pack();
  	setLocationRelativeTo(mainGUI);
  }


  public String getDescription() { return _descField.getText(); }
  public String getServer() { return _serverField.getText(); }
  /**
   * Parses without a guard and throws NumberFormatException on non-numeric text, so call it only
   * after OK has passed validation.
   */
  public int getPort() { return Integer.parseInt(_portField.getText()); }
  public String getUserName() { return _usernameField.getText(); }
  public String getDomain() { return _domainField.getText(); }

  /**
   * The greedy pattern removes everything from the first '<' to the last '>' after it. For
   * example, 'web<a>01<b>' becomes 'web', while a lone '<' or '>' is kept.
   */
  private void FixBadCharsInEditField(JTextField pTextField) {
    String text = pTextField.getText();
    text = text.replaceAll("<.*>", "");
    pTextField.setText(text);
  }

  private void FixBadCharsInEditFields() {
    FixBadCharsInEditField(_descField);
    FixBadCharsInEditField(_serverField);
    FixBadCharsInEditField(_portField);
    FixBadCharsInEditField(_usernameField);
    FixBadCharsInEditField(_domainField);
  }

  private boolean validateData() {
    int iPort;
    String strMessage = null;
    JComponent elemToFocus = null;

    // Each field is cleaned and written back before the checks, so the user sees the stripped text
    // when an error is shown.
    FixBadCharsInEditFields();
    
    // Only the first failing check in this chain sets a message. The domain field is optional and
    // never checked.
    if (_descField.getText().equals("")) {
      strMessage = "Please enter a description.";
      elemToFocus = _descField;
    }
    else if (_serverField.getText().equals("")) {
      strMessage = "Host name is required.";
      elemToFocus = _serverField;
    }
    else if (_portField.getText().equals("")) {
      strMessage = "Port information is required.";
      elemToFocus = _portField;
    }
    else if (getUserName().equals("")) {
      strMessage = "User name is required.";
      elemToFocus = _usernameField;
    }
    else {
      try {
        iPort = Integer.parseInt(_portField.getText());
        // The numeric and range test runs only when every required field is filled.
        if ((iPort > MAX_PORT) || (iPort < MIN_PORT)) {
          strMessage = "Valid values for the port field are between 1024 and 65535";
          elemToFocus = _portField;
        }
      } catch (NumberFormatException e){
        strMessage = "The port field should be numeric.";
        elemToFocus = _portField;
      }
    }
    // In creation mode, check for similar server names
    if (!_isEdit) {
      if (_owner.serverExists(_descField.getText())) {
        strMessage = "There already exists a server with this name.\nPlease choose a unique name.";
        elemToFocus = _descField;
      }
    }
    // elemToFocus is assigned wherever strMessage is, so the focus call has a target.
    if(strMessage != null){
      JOptionPane.showMessageDialog(this, strMessage, "Input error", JOptionPane.ERROR_MESSAGE);
      elemToFocus.requestFocusInWindow();
      return false;
    }
    return true;
  }


  public void actionPerformed(ActionEvent e)  {
    Object source = e.getSource();
    // Invalid input leaves the dialog open, and events from any other source are ignored.
    if (source == _buttonOK) {
      if (validateData())
    	closeWindow(true);
    } else if (source == _buttonCancel) {
         closeWindow(false);
    }
  }

  // Handle the checkbox for 'Local machine'
  public void itemStateChanged(ItemEvent e) {
	if (e.getStateChange() == ItemEvent.SELECTED) {
	  _serverField.setText(LOCAL_HOST);
	  _serverField.setEnabled(false);
	}
	else {
	  // Unticking empties the host field rather than restoring text entered before the box was
	  // ticked.
	  _serverField.setText(null);
	  _serverField.setEnabled(true);
	}
  }  
}
