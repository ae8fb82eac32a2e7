package com.zenrivio.ebs.gui;

import java.util.EventObject;

//
// Base class of the events handed
// to the GUIStatusListeners
//
class GUIEvent extends EventObject
{
    public GUIEvent(Object source)
    {
        super(source);
    }
}
