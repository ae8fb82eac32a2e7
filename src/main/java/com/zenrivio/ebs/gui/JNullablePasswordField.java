/*
 * Password field whose empty content reads as null and whose validation is left entirely to the
 * supplied validator.
 */
package com.zenrivio.ebs.gui;

import javax.swing.JPasswordField;

public class JNullablePasswordField extends JPasswordField implements INullableControl
{
  final static int MAX_PASSWD_LEN = 64;

  public JNullablePasswordField()
  {
    // The argument sets the preferred width in columns; it does not limit how much can be typed.
    super(MAX_PASSWD_LEN);
  }

  public void setNullableSelection(Object selection)
  {
    if (selection == null) { setText(null); }
    else { setText(selection.toString()); }
  }
  
  /**
   * Builds the String from getPassword, so an empty field gives null and never an empty string.
   */
  public Object getNullableSelection()
  { 
    char[] passwd = getPassword();
    if (passwd != null && passwd.length != 0)
    {
      return String.valueOf(passwd);
    }
    else
    {
      return null;
    }
  }
  
  public void validateData(INullableControlValidator inIncomingValidator) throws NullableControlException
  {
    inIncomingValidator.validateData(getNullableSelection(), this);
  }
}
