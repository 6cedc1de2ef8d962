/*
 * Runs a sheet that asks for the name of a new custom theme. display clears the field, disables
 * the Add button and attaches the panel to the clicked button's window. Each keystroke re-checks
 * the name, and addTheme or cancel closes the sheet.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSNotification;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.Themes;
import com.selrorex.util.StringUtils;

public class AddThemeController {

  private NSPanel addThemePanel;
  private NSTextField nameTextField;
  private NSButton addButton;

  public void awakeFromNib() {
    // Registering as the field's delegate is what routes each edit to controlTextDidChange below.
    nameTextField.setDelegate(this);
  }

  public void display(NSButton button) {
    nameTextField.setStringValue("");
    addButton.setEnabled(false);
    NSApplication.sharedApplication().beginSheet(addThemePanel, button.window(), null, null, null);
  }

  public void cancel(Object sender) {
    NSApplication.sharedApplication().endSheet(addThemePanel);
    addThemePanel.orderOut(sender);
  }

  public void addTheme(Object sender) {
    NSApplication.sharedApplication().endSheet(addThemePanel);
    addThemePanel.orderOut(sender);
    // The name is read after the sheet closes, and it is one that controlTextDidChange already
    // checked.
    Themes.addCustomTheme(nameTextField.stringValue());
  }

  public void controlTextDidChange(NSNotification aNotification) {
    String name = nameTextField.stringValue();
    // Add is enabled only when the name has content and no theme of that name exists yet, so a
    // duplicate name cannot be submitted.
    if (StringUtils.hasContent(name)) {
      Theme theme = Themes.getThemeByName(name);
      if (theme == null)
        addButton.setEnabled(true);
      else
        addButton.setEnabled(false);
    } else
      addButton.setEnabled(false);
  }

}
