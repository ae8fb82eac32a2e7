package com.zenrivio.ebs.gui;

//
// What is currently selected in the main window.
// Fields left null mean nothing of that kind is selected.
//
class GUISelectionStatus
{
    ManagedServer _server;
    EBSKey _key;
    EBSUserID _userid;
}
