package com.zenrivio.ebs.gui;

//
// Class which implements the GUIStatusListener
// interface used as a base class for actions
//
abstract class GUIStatusAwareAction
    extends GUIAction implements GUIStatusListener
{

    //
    // Constructor
    //
    public GUIStatusAwareAction(String label)
    {
        super(label);

        // register the action as a listener
        // of the status change event
        _parent.addStatusListener(this);
        // Starts disabled. Subclasses change this from the selection or server callbacks.
        setEnabled(false);
    }



    //
    // notification callback
    // for the statusChanged
    // Inputs:
    // StatusChangedEvent object
    public void statusChanged(GUIEvent sevent)
    {
        // check the source of the event
        if (sevent instanceof SelectionChangedEvent)
        {
            // it is the type we want.
            // Get the selection from the event
            // and notify the call-backs accordingly
            GUISelectionStatus selection =
                ((SelectionChangedEvent)sevent).getSelection();

            // call back
            selectionChanged(selection);
        }
        else
        if (sevent instanceof ManagedServerEvent)
        {
            // Server events are dispatched by type code. Events that are neither selection nor
            // server events are ignored.
            ManagedServerEvent event = (ManagedServerEvent)sevent;
            ManagedServer server = event.getManagedServer();
            int type = event.getEventType();
            switch(type)
            {
            case ManagedServerEvent.SERVER_ADDED:
                serverAdded(server);
                break;
            case ManagedServerEvent.SERVER_REMOVED:
                serverRemoved(server);
                break;
            case ManagedServerEvent.SERVER_EDITED:
                serverEdited(server);
                break;
            case ManagedServerEvent.SERVER_CONNECTED:
                serverConnected(server);
                break;
            case ManagedServerEvent.SERVER_DISCONNECTED:
                serverDisconnected(server);
                break;
            default:
                // GUIUnknownError is an Error, so a catch of Exception will not stop an unknown
                // type code.
                throw new GUIUnknownError(
                    "Unknown StatusChangeEvent type: " + type);
            }
        }
    }


    /**
     * Default hooks do nothing. Subclasses override only the ones they need.
     */
    public void selectionChanged(GUISelectionStatus status)
    {
        // to be implemented by subclasses
    }

    public void serverAdded(ManagedServer server)
    {
        // to be implemented by subclasses
    }

    public void serverRemoved(ManagedServer server)
    {
        // to be implemented by subclasses
    }

    public void serverEdited(ManagedServer server)
    {
        // to be implemented by subclasses
    }

    public void serverConnected(ManagedServer server)
    {
        // to be implemented by subclasses
    }

    public void serverDisconnected(ManagedServer server)
    {
        // To be implemented by subclasses
    }
}
