/*
 * Callbacks a ManagedServer sends on key changes, connect and disconnect.
 */
package com.zenrivio.ebs.gui;

public interface ManagedServerListener
{
  void keysChanged(EBSKeyContainer newKeys);

  void connected();

  void disconnected();

  ManagedServer getManagedServer();
}
