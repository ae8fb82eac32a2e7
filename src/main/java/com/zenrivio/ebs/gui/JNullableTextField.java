/*
 * Text field that reports empty text as null and can require a value. validateData rejects null
 * when the field is not nullable before it hands the value to the validator.
 */
package com.zenrivio.ebs.gui;

import javax.swing.JTextField;

public class JNullableTextField extends JTextField implements INullableControl
{
  /**
   * Used as the column count by the one-argument constructor, so it sets preferred width rather
   * than limiting input.
   */
  final static int MAX_FIELD_LEN = 255;

  private boolean _canBeNull;

  public JNullableTextField(int cols, boolean canBeNull)
  {
    super(cols);
    _canBeNull = canBeNull;
  }

  public JNullableTextField(boolean canBeNull)
  {
    this(MAX_FIELD_LEN, canBeNull);
  }
  
  public Object getNullableSelection()
  { 
    String text = getText();
    
    if (text == null)
    {
      return null;
    }
    else if (text.length() == 0)
    {
      return null;
    }
    else
    {
      return text;
    }
  }
  
  public void setNullableSelection(Object selection)
  {
    if (selection == null) { setText(null); }
    else { setText(selection.toString()); }
  }
  
  /**
   * The required check runs first, so a missing value throws before the validator is called. When
   * null is allowed, the validator may still be handed null.
   */
  public void validateData(INullableControlValidator inIncomingValidator) throws NullableControlException
  {
    Object data = getNullableSelection();
    
    if (data == null && !_canBeNull)
    {
      throw new NullableControlException("A value must be specified.", this);
    }
    else
    {
      inIncomingValidator.validateData(data, this);
    }
  }
}
