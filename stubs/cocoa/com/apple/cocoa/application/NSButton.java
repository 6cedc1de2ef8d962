// Stand-in for Apple's Cocoa-Java bridge: a button; a click on a switch button flips its state,
// then sends the action.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;

public class NSButton extends NSControl {
    public static final int SwitchButton = 3;

    private String title = "";
    private int state = NSCell.OffState;
    private int buttonType;

    public String title() { return title; }

    public void setTitle(String title) { this.title = title; }

    public void setAttributedTitle(NSAttributedString title) { this.title = title.string(); }

    public int state() { return state; }

    public void setState(int state) { this.state = state; }

    public void setButtonType(int type) { buttonType = type; }

    boolean isSwitch() { return buttonType == SwitchButton; }

    public void performClick(Object sender) {
        if (isSwitch()) {
            state = (state == NSCell.OnState) ? NSCell.OffState : NSCell.OnState;
        }
        sendAction();
    }
}
