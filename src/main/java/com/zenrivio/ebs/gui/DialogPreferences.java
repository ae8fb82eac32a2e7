/*
 * Shows a modal preferences dialog for the default agent port and the user-interface style,
 * starting from the values in the owner's configuration. The constructor builds the form and fills
 * the port field from the configured agent port. Pressing OK first reads the chosen style and then
 * validates the port, and the dialog closes only when the port passes. Callers read the results
 * through getDefaultAgentPort and getUIStyle after the dialog has closed.
 */
package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DialogPreferences extends GUIDialog implements ActionListener {

  private JButton _buttonOK;
  private JButton _buttonCancel;
  private JTextField _defaultAgentPortField;
  private JRadioButton _btnStylePlain;
  private JRadioButton _btnStyleDecorated;
  private ButtonGroup _buttonGroup;
  /**
   * Set only by validateData, so it stays 0 until OK has been pressed with a parsable port.
   */
  private int _defaultAgentPort;
  /**
   * Starts as the configured style and is overwritten with one of the two GUIMain style constants
   * only on OK, so Cancel leaves the configured value in place.
   */
  private Integer _uiStyle;
  private GUIMain _owner;
  private GUIConfiguration _conf;

  public DialogPreferences(GUIMain mainGUI)  {
  	super(mainGUI, "Preferences", true);
  	_owner=mainGUI;
  	_conf=_owner.getConfiguration();
  	_buttonOK=new JButton("OK");
  	_buttonOK.setEnabled(true);
  	_buttonOK.addActionListener(this);
  	_buttonCancel=new JButton("Cancel");
  	_buttonCancel.addActionListener(this);
  	_defaultAgentPortField = new JTextField(5);
  	_btnStylePlain = new JRadioButton("Standard");
  	_btnStyleDecorated = new JRadioButton("Decorated");
  	_buttonGroup = new ButtonGroup();
  	_buttonGroup.add(_btnStylePlain);
  	_buttonGroup.add(_btnStyleDecorated);
  	_uiStyle = (Integer) _conf.GetObject("UIStyle");
  	// Decorated is preselected only if the configuration asks for it and the theme can display it.
  	// Otherwise Standard is selected, even when the stored style is decorated.
  	if(_uiStyle.equals(GUIMain.UISTYLE_DECORATED) && UITheme.CanDisplayExtendedUI()) {
  	  _buttonGroup.setSelected(_btnStyleDecorated.getModel(), true);
  	}
  	else {
  	  _buttonGroup.setSelected(_btnStylePlain.getModel(), true);
  	}
  	// When the extended UI is unavailable the user cannot choose Decorated, so OK then always
  	// yields the plain style.
  	_btnStyleDecorated.setEnabled(UITheme.CanDisplayExtendedUI());
  	
  	JForm form = new JForm();
	form.setInsets(16, 10, 10, 10);
	form.setRowGap(1);
	setContentPane(form);
    
    form.add
    (new JForm.LabelledField[] {
  		JForm.FormField("Default Agent Port:",  _defaultAgentPortField),
  		JForm.VerticalSpace(8),
  		JForm.FormField("User Interface Style:", _btnStyleDecorated),
  		JForm.FormField("", _btnStylePlain),
  		JForm.VerticalSpace(15),
  		JForm.FormField(null, JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue())
  	});
  	
  	// Make form size reasonable
  	form.setPreferredSize(new Dimension(Math.max(form.getPreferredSize().width, 325 + 15), 
  										form.getPreferredSize().height));
  	
  	// Pressing Enter in any field triggers OK and runs the same validation as a click.
  	getRootPane().setDefaultButton(_buttonOK);

  	setResizable(false);
  	pack();
  	setLocationRelativeTo(mainGUI);
  	
  	// Runs after pack. The port field's width comes from its five-column size, not its text, so
  	// filling it this late does not change the layout.
  	updateFields();
  }


  private void updateFields()
  {
    _defaultAgentPortField.setText(new Integer(_conf.getAgentPort()).toString());
  }


  private boolean validateData()
  {
    try {
      _defaultAgentPort = Integer.parseInt(_defaultAgentPortField.getText());
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this, "The \"Default Agent port\" field must be numeric.", "Wrong input", JOptionPane.ERROR_MESSAGE);
      _defaultAgentPortField.requestFocusInWindow();
      return false;
    }
    // For example, 8080 passes, while 0 or 40000 is rejected here even though _defaultAgentPort
    // already holds the parsed value.
    if(_defaultAgentPort < 1 ||  _defaultAgentPort > 32767){
      JOptionPane.showMessageDialog(this, "The \"Default Agent port\" field must be between 1 and 32767.", "Wrong input", JOptionPane.ERROR_MESSAGE);
      _defaultAgentPortField.requestFocusInWindow();
      return false;
    }
    return true;
  }


  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    boolean bnRet = false;
    
    if (source == _buttonOK) {
      // The style is taken before validation, so a rejected port still leaves _uiStyle updated
      // while the dialog stays open.
      if (_buttonGroup.getSelection().equals(_btnStyleDecorated.getModel())) 
        _uiStyle = GUIMain.UISTYLE_DECORATED;
      else    
        _uiStyle = GUIMain.UISTYLE_PLAIN;

      if (validateData()) 
        bnRet=true;
      else
        return;
    }
    // Any source other than OK closes the dialog with false. OK with invalid data keeps it open
    // for the user to correct the entry.
    closeWindow(bnRet);
  }

  /**
   * Meaningful only after OK has closed the dialog. Otherwise it holds 0 or the last parsed
   * attempt.
   */
  public int getDefaultAgentPort()
  {
    return _defaultAgentPort;
  }
  
  public Integer getUIStyle(){
    return _uiStyle;
  }
}
