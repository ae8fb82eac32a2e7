package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

  /**
   * <code>DialogKeyEditRevoke</code> displays a confirmation dialog which requests the user
   * to enter a passphrase for the secret key which is about to revoke a revocable key.
   * If applicable, an additional {@link #_revokerKeyField} field is identified
   * to select the appropriate revoker.
   */

public class DialogKeyEditRevoke extends GUIDialog implements ActionListener {

    /**
     * The server to which to direct the upcoming revocation.
     */
    private ManagedServer _server;


    private JComboBox _revokedKeyField;
    private JComboBox _revokerKeyField;
    private JPasswordField _revokerPassphraseField;
    private JButton _buttonOK;
    private JButton _buttonCancel;


    /**
     * Creates a new <code>DialogKeyEditRevoke</code>.
     *
     * @param frame this dialog's parent frame.
     * @param server the server to which to direct the upcoming revocation.
     * @param key the key which to revoke. Set to null if a key selection must be provided.
     */
    public DialogKeyEditRevoke(JFrame frame, ManagedServer server, EBSKey key) throws GUIViewException {
        super(frame, "Revoke Key", true);

        _server = server;

        EBSKeyContainer keys;
        try {
            keys = server.getKeys();
        } catch (GUIException x) {
                throw new GUIViewException(x);
        }
        // Only revocable keys are listed. A null key clears the selection, so the user has to pick
        // one.
        _revokedKeyField = new JComboBox(keys.filter(new EBSKeyContainerFilter_Revocable()).toArray());
        _revokedKeyField.setSelectedItem(key);
        // The listener is registered after the initial setSelectedItem. Registering it earlier
        // would run updateRevokerKeyField before the revoker combo box exists.
        _revokedKeyField.addActionListener(this);
        _revokedKeyField.setPreferredSize(
            new Dimension( Math.min(_revokedKeyField.getPreferredSize().width, frame.getSize().width - 340),
                            _revokedKeyField.getPreferredSize().height));


        _revokerKeyField = new JComboBox();
        _revokerPassphraseField = new JPasswordField();
        _buttonOK = new JButton("OK");
        _buttonCancel = new JButton("Cancel");

        // The revoker list is filled here once, because the initial selection did not reach the
        // listener.
        updateRevokerKeyField();

        // The revoker box gets the same width as the box of the key being revoked.
        _revokerKeyField.setPreferredSize( _revokedKeyField.getPreferredSize() );

        JForm jform = new JForm();
        jform.setInsets(16, 10, 10, 10);
        setContentPane(jform);

        jform.add(new JForm.LabelledField[] {
                       JForm.FormField("Key to revoke:", _revokedKeyField),
                       new JForm.GroupBox("Revoke with:",
                            new JForm.LabelledField[] {
                                JForm.FormField("Key:", _revokerKeyField),
                                JForm.FormField("Passphrase:", _revokerPassphraseField),
                            }),
                       JForm.FormField(null, JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue()),
                  });
        // This gives the form a minimum width of 350 pixels.
        jform.setPreferredSize(
            new Dimension(Math.max(jform.getPreferredSize().width, 350),
                                   jform.getPreferredSize().height));

        _buttonOK.addActionListener(this);
        _buttonCancel.addActionListener(this);


        setResizable(false);
        pack();
        setLocationRelativeTo(frame);
        getRootPane().setDefaultButton(_buttonOK);

        if (key == null) {
            _revokedKeyField.requestFocusInWindow();
        } else {
            _revokerPassphraseField.requestFocusInWindow();
        }
    }


    /**
     * Updates the list with revocation signing keys
     * depending on the currently selected key.
     */
    private void updateRevokerKeyField() {
        EBSKey pKey = (EBSKey) _revokedKeyField.getSelectedItem();
        // The revoker list is cleared first so that revokers of a previously selected key never
        // remain.
        _revokerKeyField.removeAllItems();

        // No key selected yet, so there is no revoker to offer
        if (pKey == null) {
            _revokerKeyField.setEnabled(false);
            return;
        }

        // For a public key, only the secret keys among its designated revokers can sign the
        // revocation.
        if (!pKey.isSecret()) {

            // The set drops revokers that are equal, but its iteration order is unspecified, so
            // the order in the box can vary.
            Set revokers = new HashSet();

            Vector revokerIds = pKey.getRevokers();
            for (int i=0; i < revokerIds.size(); i++) {
                EBSKey pRevokerKey = _server.getKeyByID((String) revokerIds.get(i));
                // Add only secret revokers
                if (pRevokerKey.isSecret()) {
                    revokers.add(pRevokerKey);
                }
            }

            Iterator iter = revokers.iterator();
            while (iter.hasNext()) {
                // The first item added to an empty box becomes selected. If no secret revoker
                // exists, the box stays empty and validation stops the revocation.
                _revokerKeyField.addItem(iter.next());
            }

        } else {

            // A secret key revokes itself, so it is the only choice and the box is disabled.
            _revokerKeyField.addItem(pKey);
            _revokerKeyField.setSelectedItem(pKey);

        }
        // Allow a choice only if more than one revoker is available
        _revokerKeyField.setEnabled(_revokerKeyField.getItemCount() > 1);
    }

    


    /**
     * Validates the data entered in the <code>DialogKeyEditRevoke</code>' GUI controls.
     * If validation fails, an {@link JOptionPane} error message is displayed
     * to inform the user about the error.
     *
     * @return true if the input is valid, and false otherwise.
     */
    private boolean validateData() {
        // The key being revoked is checked first, then the revoker. A message is shown for the
        // first one missing.
        if ((EBSKey) _revokedKeyField.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(DialogKeyEditRevoke.this, "Please choose a key to revoke.", "Missing key to revoke", JOptionPane.ERROR_MESSAGE);
            _revokedKeyField.requestFocusInWindow();
            return false;
        }
        
        if ((EBSKey) _revokerKeyField.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(DialogKeyEditRevoke.this, "Please choose a revoker key.", "Revoker key missing", JOptionPane.ERROR_MESSAGE);
            _revokerKeyField.requestFocusInWindow();
            return false;
        }
        
        return true;
    }



    /**
     * Intercepts button click events.
     *
     * @param event the <code>ActionEvent</code> to process.
     */
    public void actionPerformed(ActionEvent event) {
        Object eventSource = event.getSource();
        if (eventSource == _revokedKeyField) {
            // Refill the revoker list for the newly selected key
            updateRevokerKeyField();
            // The passphrase belonged to the previous revoker, so it is cleared.
            _revokerPassphraseField.setText(null);

        } else if (eventSource == _buttonOK) {
            if (validateData()) {
                closeWindow(true);    
            }
        } else if (eventSource == _buttonCancel) {
            closeWindow(false);
        }
    }


    /**
     * Returns the user selected <i>revoked</i> key.
     *
     * @return the user selected <i>revoked</i> key.
     */
    public EBSKey getRevokedKey() {
        return (EBSKey) _revokedKeyField.getSelectedItem();
    }


    /**
     * Returns the user selected <i>revoker</i> key.
     *
     * @return the user selected <i>revoker</i> key.
     */
    public EBSKey getRevokerKey() {
        return (EBSKey) _revokerKeyField.getSelectedItem();
    }


    /**
     * Returns the user entered revoker passphrase.
     *
     * @return the user entered revoker passphrase.
     */
    public String getRevokerPassphrase() {
        return String.valueOf(_revokerPassphraseField.getPassword());
    }

}
