/*
 * Validation failure that names the offending control. The message is kept in its own field and
 * read through getExceptionMessage, while the superclass receives null.
 */
package com.zenrivio.ebs.gui;

public class NullableControlException extends GUIException
{
  private String _msg;
  private INullableControl _field;

  public NullableControlException(String msg, INullableControl field)
  {
    super(null);
    _msg = msg;
    _field = field;
  }

  public String getExceptionMessage() { return _msg; }
  public INullableControl getField() { return _field; }
}
