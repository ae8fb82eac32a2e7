/*
 * Combo box that can stand for "no value" by putting a placeholder string at index 0 when it is
 * nullable. The constructor selects the value stored in the configuration under the given key, or
 * the fallback value when none is stored. getNullableSelection turns the placeholder back into
 * null.
 */
package com.zenrivio.ebs.gui;

import javax.swing.JComboBox;

public class JNullableComboBox extends JComboBox implements INullableControl
{
  /**
   * Any real item whose toString equals this text also reads back as null from
   * getNullableSelection.
   */
  protected static final String DEFAULT = "<not set>";

  private boolean _bNullable;

  public JNullableComboBox(Object[] items, boolean bNullable, EBSConf eConf, String defaultKey, Object defaultValue)
  {
    super(items);

    _bNullable = bNullable;
    if (_bNullable)
    {
      insertItemAt(DEFAULT, 0);
    }

    if (eConf != null)
    {
      Object value = eConf.getValue(defaultKey);
      if (value == null) { value = defaultValue; }
      setSelectedItem(value);
    }
    // With no real items, or no value to show, nothing is selected: the placeholder is then.
    if (_bNullable && getSelectedItem() == null) { setSelectedItem(DEFAULT); }
  }

  public JNullableComboBox(Object[] items, boolean bNullable)
  {
    this(items, bNullable, null, null, null);
  }

  public boolean isNullable() { return _bNullable; }

  public Object getNullableSelection()
  {
    Object selection = getSelectedItem();
    if (_bNullable && selection.toString().equals(DEFAULT))
    {
      selection = null;
    }

    return selection;
  }

  /**
   * On a non-nullable box, null goes straight to setSelectedItem, which clears the selection
   * instead of choosing the placeholder.
   */
  public void setNullableSelection(Object selection)
  {
    if (selection == null && _bNullable)
    {
      setSelectedItem(DEFAULT);
    }
    else
    {
      setSelectedItem(selection);
    }
  }

  /**
   * Performs no check and ignores the validator, so any selection passes.
   */
  public void validateData(INullableControlValidator inIncomingValidator) { /* always valid! */ }
}
