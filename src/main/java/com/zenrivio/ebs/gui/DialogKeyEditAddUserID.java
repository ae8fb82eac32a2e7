package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

  /**
   * <code>DialogKeyEditAddUserID</code> is a {@link GUIDialog} which lets the user enter
   * the information required to add a new User ID to an existing key.
   */

public class DialogKeyEditAddUserID extends GUIDialog implements ActionListener {


    private JComboBox _editedKeyField;
    private EBSKey _key;

    private JButton _buttonOK;
    private JButton _buttonCancel;

    private JTextField _userid;
    private JPasswordField _passphrase;


    /**
     * Creates a new <code>DialogKeyEditAddUserID</code>.
     *
     * @param frame the parent frame of the <code>DialogKeyEditAddUserID</code>.
     * @param key the key to which to append the new User ID.
     * @param server the server on which the key operates.
     */
    public DialogKeyEditAddUserID(JFrame frame, EBSKey key, ManagedServer server) throws GUIViewException {
        super(frame, "Add New User ID", true);

        EBSKeyContainer keys;
        try {
            keys = server.getKeys();
        } catch (GUIException x) {
            throw new GUIViewException(x);
        }
        // Only keys accepted by the add-user-ID filter are offered. With a non-empty list, the
        // first key starts out selected.
        _editedKeyField = new JComboBox(
                keys.filter(new ActionKeyEditAddUserID.EBSKeyContainerFilter_AddUserID()).toArray());

        // A key that is not in the filtered list is ignored by the non-editable combo box, which
        // keeps its current selection.
        if (key != null) {
            _editedKeyField.setSelectedItem(key);
        }
        // The width is capped at the parent's width minus 340 so that long key names cannot widen
        // the dialog past its parent. For example, a 900-pixel frame allows at most 560 pixels.
        _editedKeyField.setPreferredSize(
            new Dimension( Math.min(_editedKeyField.getPreferredSize().width, frame.getSize().width - 340),
                            _editedKeyField.getPreferredSize().height));

        _userid = new JTextField(20);
        _passphrase = new JPasswordField(20);

        _buttonOK = new JButton("OK");
        _buttonCancel = new JButton("Cancel");

        JForm jform = new JForm();
        setContentPane(jform);

        jform.add(new JForm.LabelledField[] {
                           JForm.FormField("Key to edit:", _editedKeyField),
                           JForm.VerticalSpace(9),
                           new JForm.GroupBox("Options", 
                                   new JForm.LabelledField[] {
                               JForm.FormField("User ID to add:", _userid),
                               JForm.FormField("Passphrase:", _passphrase),
                           }),
                           JForm.FormField(null, JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue()),
                      });
        // This gives the form a minimum width of 340 pixels.
        jform.setPreferredSize(
            new Dimension(Math.max(jform.getPreferredSize().width, 340),
                                   jform.getPreferredSize().height));

        _buttonOK.addActionListener(this);
        _buttonCancel.addActionListener(this);


        setResizable(false);
        pack();
        setLocationRelativeTo(frame);
        getRootPane().setDefaultButton(_buttonOK);

        // When the key is preset, focus goes straight to the User ID field.
        if (key == null)
            _editedKeyField.requestFocusInWindow();
        else
            _userid.requestFocusInWindow();
    }


    /**
     * Intercepts button click events.
     *
     * @param event the <code>ActionEvent</code> to process.
     */
    public void actionPerformed(ActionEvent event) {
        Object eventSource = event.getSource();
        if (eventSource == _buttonOK) {
            if (validateData()) {
                closeWindow(true);
            }
        } else if (eventSource == _buttonCancel) {
            closeWindow(false);
        }
    }


    /**
     * Validates the data entered in the <code>DialogKeyEditAddUserID</code>' GUI controls.
     * If validation fails, an {@link JOptionPane} error message is displayed
     * to inform the user about the error.
     *
     * @return true if the input is valid, and false otherwise.
     */
    private boolean validateData() {
        // The key is captured only during OK validation, so getKey returns null until a validation
        // has run.
        _key = (EBSKey) _editedKeyField.getSelectedItem();
        if (_key == null) {
            JOptionPane.showMessageDialog(DialogKeyEditAddUserID.this, "Please choose a key to edit.", "Missing key to edit", JOptionPane.ERROR_MESSAGE);
            _editedKeyField.requestFocusInWindow();
            return false;
        }
        
        String szUserID = _userid.getText();

        // Only an empty ID is rejected. An ID made of blanks passes.
        if (szUserID.length() == 0) {
            JOptionPane.showMessageDialog(DialogKeyEditAddUserID.this, "Please enter a User ID to add.", "Empty User ID", JOptionPane.ERROR_MESSAGE);
            _userid.requestFocusInWindow();
            return false;
        }
        
        // Duplicates are compared case-insensitively, so "Bob" collides with "bob".
        Vector currentIDs = _key.getUserIDs();
        for (int i=0; i < currentIDs.size(); i++) {
            if ( ( (EBSUserID) currentIDs.get(i)).getName().equalsIgnoreCase(szUserID)) {
                JOptionPane.showMessageDialog(DialogKeyEditAddUserID.this, "The requested User ID already exists for this key.", "Duplicate User ID", JOptionPane.ERROR_MESSAGE);
                _userid.requestFocusInWindow();
                return false;
            }
        }
        
        return true;
    }


    /**
     * Returns the user selected edited key.
     *
     * @return the user selected edited key.
     */
    public EBSKey getKey() {
        return _key;
    }


    /**
     * Returns the user entered User ID.
     *
     * @return the user entered User ID.
     */
    public String getUserID() {
        return _userid.getText();
    }

    /**
     * Returns the user entered passphrase.
     *
     * @return the user entered passphrase.
     */
    public String getPassphrase() {
        // The password field's characters are turned into a String.
        return String.valueOf(_passphrase.getPassword());
    }

}
