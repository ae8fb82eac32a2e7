package com.zenrivio.ebs.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Abstract class for config tab panels. Automatically installs listeners on all
 * interesting controls, helps restoring and saving state.
 * 
 */
public abstract class AbstractPanelConf extends JForm implements ActionListener, DocumentListener, TableModelListener {
	/**
	 * The main Conf object
	 */
	protected PanelConf _mainConf;

	/**
	 * Constructor to be called by subclasses.
	 * 
	 * @param conf
	 *            The main Conf object
	 */
	public AbstractPanelConf(PanelConf conf) {
		_mainConf = conf;
	}

	/**
	 * Registers this panel as listener on all interesting controls.
	 */

	protected void InstallListeners() {
		// Only the outermost matching controls are collected; GetControls does not descend into a
		// control it has already matched.
		Object[] controls = GetControls(this).toArray();

		for (int i = 0; i < controls.length; i++) {
			// These branches must cover every type IsControl accepts; a type it accepts but that
			// is not handled here is collected and then gets no listener.
			if (controls[i] instanceof JComboBox) {
				((JComboBox) controls[i]).addActionListener(this);
			} else if (controls[i] instanceof JTextField) {
				((JTextField) controls[i]).getDocument().addDocumentListener(this);
			} else if (controls[i] instanceof JTable) {
				((JTable) controls[i]).getModel().addTableModelListener(this);
			}
		}
	}

	/**
	 * Determine whether a given component is of interest or not.
	 * <p>
	 * Currently, JComboBox's, JTextField's and JTable's are reported as
	 * interesting; all other components are skipped.
	 * </p>
	 * 
	 * @param c
	 *            The component to be tested.
	 * @return boolean <i>true</i> if the component is interesting,
	 *         <i>false</i> otherwise.
	 */

	private boolean IsControl(Component c) {
		return (c instanceof JComboBox) || (c instanceof JTextField) || (c instanceof JTable);
	}

	/**
	 * Recursively collects the interesting controls below the given component.
	 */
	private Vector GetControls(Component c) {
		Vector result = new Vector();

		// A matched control is not searched further, so components nested inside a combo box or
		// table are not collected on their own.
		if (IsControl(c)) {
			result.add(c);
		} else if (c instanceof Container) {
			Container cc = (Container) c;
			Component[] components = cc.getComponents();

			for (int i = 0; i < components.length; i++) {
				result.addAll(GetControls(components[i]));
			}
		}

		return result;
	}

	/**
	 * ActionListener interface implementation.
	 * 
	 * @param e
	 */

	public void actionPerformed(ActionEvent e) {
		// Any change in any registered control marks the whole configuration dirty, even when the
		// new value equals the loaded one.
		_mainConf.setDirty();
	}

	/**
	 * DocumentListener implementation.
	 * 
	 * @param e
	 */

	public void changedUpdate(DocumentEvent e) {
		_mainConf.setDirty();
	}

	/**
	 * DocumentListener implementation.
	 * 
	 * @param e
	 */

	public void insertUpdate(DocumentEvent e) {
		_mainConf.setDirty();
	}

	/**
	 * DocumentListener implementation.
	 * 
	 * @param e
	 */

	public void removeUpdate(DocumentEvent e) {
		_mainConf.setDirty();
	}

	/**
	 * TableModelListener interface implementation.
	 * 
	 * @param e
	 */

	public void tableChanged(TableModelEvent e) {
		_mainConf.setDirty();
	}

	/**
	 * Builds the UI, loads the current configuration into it and installs
	 * the change listeners.
	 */
	
	protected void CreateUI() throws GUIException {
		CreateUIInternal();
		// The configuration is loaded before the listeners are installed, so filling the controls
		// does not mark it dirty; the other order would report every loaded value as an edit.
		loadConf(_mainConf.getConfiguration());
		InstallListeners();
	}

	protected abstract void CreateUIInternal() throws GUIException;

	public void saveConf(EBSConf conf) {
		// While HasUI() is false, the given conf is left untouched.
		if (HasUI()) {
			saveConfInternal(conf);
		}
	}

	/**
	 * Copies the values from the UI into the given EBSConf instance.
	 * 
	 * @param conf
	 *            The EBSConf instance where to store the values from the UI
	 */

	protected abstract void saveConfInternal(EBSConf conf);

	public void loadConf(EBSConf conf) {
		if (HasUI()) {
			loadConfInternal(conf);
		}
	}

	protected abstract void loadConfInternal(EBSConf conf);

	public void validateData() throws ConfigurationException,
			NullableControlException {
		if (HasUI()) {
			validateDataInternal();
		}
	}

	/**
	 * By default every input is accepted; subclasses override this to reject invalid values.
	 */
	protected void validateDataInternal() throws ConfigurationException,
			NullableControlException {
	}
}
