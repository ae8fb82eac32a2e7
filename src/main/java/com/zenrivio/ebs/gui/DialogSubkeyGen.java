/*
 * Shows a modal dialog for generating a subkey: the user picks a master key from the server's
 * keys, a key size, a passphrase and optional start and expiry dates. The constructor loads the
 * server's key container, keeps only the entries the subkey filter accepts, and preselects the
 * given key if any. Each date control is enabled only while its checkbox is ticked. Pressing OK
 * validates the choices and stores the parsed key size, and the dialog closes only on success.
 * Callers then read the results through the getters, with unticked dates returned as null.
 */
package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class DialogSubkeyGen
  extends GUIDialog
  implements ActionListener, ItemListener {

  /**
   * Bounds checked in validateData. Typed sizes between them are accepted even when they are not
   * presets, for example 3000.
   */
  private final static int MIN_SUBKEY_SIZE = 1024;
  private final static int MAX_SUBKEY_SIZE = 4096;

  /**
   * Presets for the editable size combo. Choosing one yields an Integer item, while typing yields
   * a String.
   */
  private final static Integer[] _sSubkeySizes = { new Integer(1024), 
                                                   new Integer(2048), 
                                                   new Integer(3072),
                                                   new Integer(4096) };

  private EBSKey _key;
  private JButton _buttonOK;
  private JButton _buttonCancel;
  private JComboBox _masterKeyField;
  private JComboBox _keySizeField;
  private JPasswordField _phraseField;
  private JCheckBox _startDateExists;
  private JDateControl _startDateField;
  private JCheckBox _expDateExists;
  private JDateControl _expDateField;
  /**
   * Reset to 0 here and set only when validateData parses a size.
   */
  private int _keySize;

  //----------------------------------------------------------------------------
  //
  public DialogSubkeyGen(JFrame mainGUI, ManagedServer server, EBSKey key) throws GUIViewException {
    super(mainGUI, "Create Subkey", true);
    _key=key;
    _keySize=0;
    _keySizeField = new JComboBox(_sSubkeySizes);
    _keySizeField.setEditable(true);
    _phraseField=new JPasswordField();

    EBSKeyContainer keys = null;
    try {
      keys = server.getKeys();
    } catch (GUIException ex) {
      // A failure to fetch the keys aborts construction, wrapped in the view exception.
      throw new GUIViewException(ex);
    }
    // With no accepted keys the combo is empty, its selection is null, and OK reports a missing
    // master key.
    _masterKeyField = new JComboBox(keys.filter(new EBSKeyContainerFilter_SubkeyGenable()).toArray());
    // Preselects the key the dialog was opened for. The combo width is then capped at the frame
    // width minus 340, so an 800-pixel frame limits a 500-pixel combo to 460.
    if (key != null)
      _masterKeyField.setSelectedItem(key);
    // Give the master-key-combobox a nicer look by resizing it
    _masterKeyField.setPreferredSize(new Dimension(Math.min(_masterKeyField.getPreferredSize().width, 
    												    mainGUI.getSize().width - 340), 
    											   _masterKeyField.getPreferredSize().height));
    
    _startDateExists=new JCheckBox("Start date:");
    // Both date controls start disabled and are switched on by their checkboxes in
    // itemStateChanged.
    _startDateField=new JDateControl(null,Calendar.getInstance().getTime(),null);
    _startDateField.setEnabled(false);
    
    _expDateExists=new JCheckBox("Expiry date:");
    // The expiry default is midnight at the start of the next day: opened at 15:30, the calendar
    // is zeroed to 00:00 and moved one day ahead. When a key was given, its expiry date is also
    // handed to the control.
    Calendar expDateCal=Calendar.getInstance();
    expDateCal.set(Calendar.HOUR_OF_DAY, 0);
    expDateCal.set(Calendar.MINUTE, 0);
    expDateCal.set(Calendar.SECOND, 0);
    expDateCal.set(Calendar.MILLISECOND, 0);
    expDateCal.add(Calendar.DAY_OF_MONTH, 1);
    _expDateField=new JDateControl(expDateCal.getTime(),expDateCal.getTime(),(_key==null)?null:_key.getExpiryDate());
    _expDateField.setEnabled(false);
    
    _buttonOK=new JButton("OK");
    _buttonCancel=new JButton("Cancel");

    JForm form = new JForm();
    setContentPane(form);
    form.add(new JForm.LabelledField[] {
        JForm.FormField("Master key:", _masterKeyField),
        JForm.FormField("Key size:", _keySizeField),
        JForm.FormField("Passphrase:", _phraseField),
        
        new JForm.GroupBox("Lifetime", new JForm.LabelledField[] { JForm.ControlField(_startDateExists, _startDateField),
                                                      JForm.ControlField(_expDateExists, _expDateField) }),
        
        JForm.FormField(null, JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue())
    });
    // Width is raised to at least 340 pixels (325 + 15), so 290 becomes 340, while the height is
    // kept.
    form.setPreferredSize(new Dimension(Math.max(form.getPreferredSize().width, 325 + 15),
    									form.getPreferredSize().height));

    _startDateExists.addItemListener(this);
    _expDateExists.addItemListener(this);
    _buttonOK.addActionListener(this);
    _buttonCancel.addActionListener(this);
    setResizable(false);
    pack();
    setLocationRelativeTo(mainGUI);
    // Enter triggers OK. Focus then goes to the master-key combo when no key was given, otherwise
    // to the key size.
    getRootPane().setDefaultButton(_buttonOK);
    
    ((key==null)?_masterKeyField:_keySizeField).requestFocusInWindow();
    
  } // C-Tor


  //----------------------------------------------------------------------------
  //
  private boolean validateData() {
    // A master key must be chosen before the size is looked at.
    if (_masterKeyField.getSelectedItem() == null) {
      JOptionPane.showMessageDialog(this, "Please choose a key to generate a subkey for.", "Missing master key", JOptionPane.ERROR_MESSAGE);
      _masterKeyField.requestFocusInWindow();
      return false;
    }
    
    final Object lItem = _keySizeField.getSelectedItem();
    // An editable combo returns typed text as a String, while a preset stays an Integer, so both
    // forms are handled.
    if (lItem instanceof String) {
      try {
        _keySize = Integer.valueOf((String)lItem);
      } catch (NumberFormatException e){
        JOptionPane.showMessageDialog(this, "The key size field must be numeric.", "Re-enter key-size", JOptionPane.ERROR_MESSAGE);
        _keySizeField.requestFocusInWindow();
        return false;
      }
    } else {
      _keySize = (Integer)lItem;
    }
    // Applies to presets too, which all lie inside the range.
    if(_keySize < MIN_SUBKEY_SIZE ||  _keySize > MAX_SUBKEY_SIZE) {
      JOptionPane.showMessageDialog(this, "The key size for this type of keys must be between 1024 and 4096.", "Re-enter key-size", JOptionPane.ERROR_MESSAGE);
      _keySizeField.requestFocusInWindow();
      return false;
    }
    
    // Do a sanity check on the dates
    if (_expDateExists.isSelected()) {
      final Date lExpiryDate = _expDateField.getSelectedDate();
      if (_startDateExists.isSelected() && ! lExpiryDate.after(_startDateField.getSelectedDate()) ) {
        JOptionPane.showMessageDialog(this, "The expiry date must be later than the start date.", "Conflicting dates", JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    
    return true;
  } // validateData()


  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Invalid input keeps the dialog open, and other sources are ignored.
    if (source == _buttonOK) {
      if (validateData()) 
         closeWindow(true);
    } else if (source == _buttonCancel) {
         closeWindow(false);
    }
  } // actionPerformed(ActionEvent)

  
  public void itemStateChanged(ItemEvent e) {
    if (e.getSource()==_expDateExists) {
      _expDateField.setEnabled(_expDateExists.isSelected());
    } else if (e.getSource()==_startDateExists) {
      _startDateField.setEnabled(_startDateExists.isSelected());
    }
  }

  
  public int getSubkeySize() { return _keySize; }
  
  /**
   * Builds a new String from the password field's character array.
   */
  public String getPassphrase() { return String.valueOf(_phraseField.getPassword()); }
  
  /**
   * Returns null when the box is unticked, whatever date the control shows, and getExpiryDate
   * below follows the same rule.
   */
  public Date getStartDate() { return (_startDateExists.isSelected()?_startDateField.getSelectedDate():null); }
  
  public EBSKey getMasterKey() { return (EBSKey)_masterKeyField.getSelectedItem(); }
  
  public Date getExpiryDate() { return (_expDateExists.isSelected()?_expDateField.getSelectedDate():null); }
  
} // class DialogSubkeyGen
