/*
 * Event whose source is a GUISelectionStatus; getSelection returns it already cast.
 */
package com.zenrivio.ebs.gui;

class SelectionChangedEvent extends GUIEvent {
    public SelectionChangedEvent(GUISelectionStatus selection) {
        super(selection);
    }
    public GUISelectionStatus getSelection() {
        return (GUISelectionStatus)getSource();
    }
}
