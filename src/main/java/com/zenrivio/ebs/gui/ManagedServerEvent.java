/*
 * Event with a ManagedServer as its source and a type code from 1 to 5, one each for server added,
 * removed, edited, connected and disconnected.
 */
package com.zenrivio.ebs.gui;

class ManagedServerEvent extends GUIEvent
{
  private int _eventType;

  public static final int SERVER_ADDED = 1;
  public static final int SERVER_REMOVED = 2;
  public static final int SERVER_EDITED = 3;
  public static final int SERVER_CONNECTED = 4;
  public static final int SERVER_DISCONNECTED = 5;

  /**
   * The type is stored as given and is not checked against the constants.
   */
  public ManagedServerEvent(ManagedServer source, int eventType)
  {
    super(source);

    _eventType = eventType;
  }

  public ManagedServer getManagedServer()
  {
    return (ManagedServer)getSource();
  }

  public int getEventType()
  {
    return _eventType;
  }
}
