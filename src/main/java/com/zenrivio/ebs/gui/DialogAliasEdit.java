package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

  /**
   * <code>DialogAliasEdit</code> is a {@link GUIDialog} which displays an
   * alias' properties and allows to change an existing alias' or to define a new one.
   */

public class DialogAliasEdit extends GUIDialog implements ActionListener {

    private JTextField _aliasField;
    private JTextField _commandField;

    private JButton _buttonOK;
    private JButton _buttonCancel;
    private JButton _buttonAdd;
    private boolean _bNewAlias;

    private JList _commandList;

    /**
     * A list of all currently defined aliases.
     * The data is populated from the <code>aliasMap</code> passed to the constructor
     * of the <code>DialogAliasEdit</code>.
     */
    private HashMap _aliases;


    /**
     * Creates a new <code>DialogAliasEdit</code>.
     *
     * @param frame the parent frame of the <code>DialogAliasEdit</code>.
     * @param alias if non-null the given alias is displayed. Otherwise a new alias can be defined.
     * @param server the server for which to configure an alias.
     * @param aliasMap current mapping of all defined aliases, used for duplicate avoidance.
     */
    public DialogAliasEdit(JFrame frame, EBSAlias alias, ManagedServer server, HashMap aliasMap) throws GUIViewException {
        // The dialog is modal.
        super(frame, "Alias Entry", true);

        // The map is only read, for the duplicate-name check in validateData, and is never
        // modified here.
        _aliases = aliasMap;
        _aliasField = new JTextField();
        _commandField =  new JTextField(25);
        _buttonOK = new JButton("OK");
        _buttonCancel = new JButton("Cancel");
        _buttonAdd = new JButton("<<");
        String[] switches;
        try {
            // The GUIException is wrapped so that the constructor declares only GUIViewException.
            switches = (String[]) server.getAvailableCommandLineSwitches().toArray(new String[0]);
        } catch (GUIException x) {
            throw new GUIViewException(x);
        }
        Arrays.sort(switches, null); // null as comparator will sort by natural ordering (compareTo)
        _commandList = new JList(switches);

        // Add stays disabled until a command is selected. Because of this, the Add handler always
        // finds a non-null selection.
        _buttonAdd.setEnabled(false);

        _commandList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _commandList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                _buttonAdd.setEnabled(_commandList.getSelectedValue() != null);
            }
        });

        // For an existing alias the name is locked, and _bNewAlias = false turns off the
        // duplicate-name check, because the alias keeps its own key.
        if (alias != null) {
            _aliasField.setText(alias.getAlias());
            _aliasField.setEditable(false);
            _aliasField.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(0, 2, 0, 0)));
            _commandField.setText(alias.getCommand());
            _bNewAlias = false;
        } else {
            _bNewAlias = true;
        }

        // Align the height of the text fields with the bounding button
        _commandField.setPreferredSize(new Dimension(_commandField.getPreferredSize().width, _buttonAdd.getPreferredSize().height));
        _aliasField.setPreferredSize(new Dimension(_aliasField.getPreferredSize().width, _buttonAdd.getPreferredSize().height));


        _buttonOK.addActionListener(this);
        _buttonCancel.addActionListener(this);
        _buttonAdd.addActionListener(this);

        JForm jform = new JForm();
        jform.setInsets(4, 10, 6, 10);
        jform.setRowGap(8);
        setContentPane(jform);

        JForm jformLeft = new JForm();
        jformLeft.setInsets(0, 0, 0, 0);
        jformLeft.setRowGap(1);
        // The alias row is padded by 5 plus the width of the << button so that its field ends
        // where the command field does. The command row uses the same 5-pixel gap and the button
        // itself.
        jformLeft.add(new JForm.LabelledField[] {
                           JForm.FormField("Alias:", null),
                           JForm.FormField(null, _aliasField, JForm.HorizontalSpace(5 + _buttonAdd.getPreferredSize().width)),
                           JForm.VerticalSpace(8),
                           JForm.FormField("Command(s):", null),
                           // Align with the text fields and move the _commandField and the _buttonAdd closer together
                           JForm.FormField(null, _commandField, JForm.HorizontalSpace(5), _buttonAdd),
                      });

        JForm jformRight = new JForm();
        jformRight.setInsets(0, 0, 0, 0);
        jformRight.setRowGap(1);
        JScrollPane sp = new JScrollPane();
        sp.setViewportView(_commandList);

        jformRight.add(new JForm.LabelledField[] {
                           JForm.FormField("All Commands:", null),
                           JForm.FormField(null, sp),
                           JForm.VerticalSpace(3),
                       });

        // The left form with the fields and the right form with the command list sit side by side.
        // OK and Cancel are centred between two glues.
        jform.add(new JForm.LabelledField[] {
                       JForm.FormField(null, jformLeft, JForm.HorizontalSpace(5), jformRight),
                       JForm.FormField(null, JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue()),
                  });

        setResizable(false);
        pack();
        setLocationRelativeTo(frame);
        // Enter triggers OK, so it goes through the same validation as a click.
        getRootPane().setDefaultButton(_buttonOK);

        if (alias != null) {
            _commandField.requestFocusInWindow();
        } else {
            _aliasField.requestFocusInWindow();
        }
    }


    /**
     * Returns the new alias as it has been entered by the user.
     *
     * @return the new alias as it has been entered by the user.
     */
    public String getAlias() {
        return _aliasField.getText();
    }

    /**
     * Returns the new command as it has been entered by the user.
     *
     * @return the new command as it has been entered by the user.
     */
    public String getCommand() {
        return _commandField.getText();
    }



    /**
     * Intercepts button click events.
     *
     * @param event the <code>ActionEvent</code> to process.
     */
    public void actionPerformed(ActionEvent event) {
        Object eventSource = event.getSource();

        if (eventSource == _buttonAdd) {
            // The selection is never null here because Add is enabled only while an item is
            // selected.
            String szCurrentCommand = (String) _commandList.getSelectedValue();
            String szCurrentCommandLine =  _commandField.getText();
            String szCommandLine;

            // When the field is empty, the selected switch becomes the entire command line.
            if (szCurrentCommandLine.length() == 0) {
                _commandField.setText(szCurrentCommand);
            } else {
                // Remove any blanks between the tokens. A quoted part stays as it is, blanks
                // and quotes included, so -a  "x y" becomes -a "x y", and adding -b gives
                // -a "x y" -b.
                Matcher tk = Pattern.compile("(?:\"[^\"]*\"?|[^ \t\"])+").matcher(szCurrentCommandLine);
                String s = new String();
                while (tk.find()) {
                    if (s.length() == 0) {
                        s = s + tk.group();
                    } else {
                        s = s + " " + tk.group();
                    }
                }
                // If the field held only blanks or tabs, s is empty and the result begins with a
                // single space.
                szCommandLine = s + " " + szCurrentCommand;
                _commandField.setText(szCommandLine);
            }

        } else if (eventSource == _buttonOK) {
            // Invalid input keeps the dialog open. Only valid input closes it with true.
            if (validateData()) {
                closeWindow(true);
            }
        } else if (eventSource == _buttonCancel) {
            closeWindow(false);
        }
    }


    /**
     * Validates the data entered in the <code>DialogAliasEdit</code>' GUI controls.
     * If validation fails, an {@link JOptionPane} error message is displayed
     * to inform the user about the error.
     *
     * @return true if the input is valid, and false otherwise.
     */
    private boolean validateData() {
        // The checks run in order. The first failure shows a message, moves focus to the offending
        // field and stops.
        if (_aliasField.getText().length() == 0) {
            JOptionPane.showMessageDialog(DialogAliasEdit.this, "Please enter the alias' source.", "Invalid source", JOptionPane.ERROR_MESSAGE);
            _aliasField.requestFocusInWindow();
            return false;
        }

        // Only the space character is rejected. Tabs and other whitespace pass.
        if (_aliasField.getText().indexOf(' ') != -1) {
            JOptionPane.showMessageDialog(DialogAliasEdit.this, "An alias' source must not contain blanks.", "Invalid source", JOptionPane.ERROR_MESSAGE);
            _aliasField.requestFocusInWindow();
            return false;
        }

        if (_commandField.getText().length() == 0) {
            JOptionPane.showMessageDialog(DialogAliasEdit.this, "Please enter the alias' target.", "Invalid target", JOptionPane.ERROR_MESSAGE);
            _commandField.requestFocusInWindow();
            return false;
        }

        // Only new aliases are checked, and the check is case-sensitive because it is an exact key
        // lookup. OK_OPTION has the same value as YES_OPTION, so No or closing the prompt keeps
        // the dialog open.
        if (_bNewAlias && _aliases.containsKey(_aliasField.getText())) {
            int nResult = JOptionPane.showConfirmDialog(DialogAliasEdit.this,
                                                    "There is already an alias named '" + _aliasField.getText() + "'.\n" +
                                                    "Would you like to overwrite it with the new setting?",
                                                    "Confirm alias overwriting",
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE);
            if (nResult != JOptionPane.OK_OPTION)
                return false;
        }

        return true;
    }
}
