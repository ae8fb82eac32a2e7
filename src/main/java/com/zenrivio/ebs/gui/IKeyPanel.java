/*
 * A view that redraws itself for one key of one managed server.
 */
package com.zenrivio.ebs.gui;

public interface IKeyPanel
{
    void updateView(EBSKey key, ManagedServer server);
}
