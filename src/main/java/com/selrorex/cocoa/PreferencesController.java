package com.selrorex.cocoa;

import com.apple.cocoa.foundation.NSObject;

/**
 * Preferences controller object.
 * 
 */
public class PreferencesController extends NSObject {

    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a new instance of PreferencesController
     */
    public PreferencesController() {
    }

    /**
     * Opens the same registration window that the publish workflow uses.
     */
    public void signup(Object sender) {
        RegisterController.getInstance().display(sender);
    }
}
