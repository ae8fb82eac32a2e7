package com.zenrivio.ebs.gui;

//
// Interface which communicates status
// events
//
interface GUIStatusListener
{
    // callback used for communicating events
    void statusChanged(GUIEvent event);
}
