/*
 * Runs the account sign-up sheet. The nib's text fields copy their values into four string fields
 * on every keystroke. register disables the controls and starts a RegisterThread, which checks
 * those strings and calls SelrorexService.register off the calling thread. The outcome comes back
 * to registerCallback: success stores the credentials in Prefs, reloads the login form and closes
 * the window, and failure shows a red message and focuses the offending field. Cancelling through
 * the alert and closing the window both end in closePanel, which clears the form and tells
 * MainController registration is over.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.selrorex.http.Response;
import com.selrorex.service.SelrorexService;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.Utils;
import com.selrorex.util.WorkerThread;

/** This class drives the registration sheet that is used to
 ** set up a user's account with the Selrorex service. 
 **/ 

public class RegisterController extends NSObject { 

  private static final long serialVersionUID = 1L;

  /** We make our own instance, for convenience 
    **/
  
  private static RegisterController instance;
  
  /** Instance accessor method
    **/
  
  public static RegisterController getInstance () { return instance; }

  /** The main panel 
    **/ 

  private NSWindow registerPanel;
  
  /** UI controls 
    **/ 

  private NSProgressIndicator statusProgressIndicator;  
  /**
   * Outlets from the nib; awakeFromNib makes this object the delegate of the four input fields so
   * their edits reach controlTextDidChange, while statusTextField only displays messages.
   */
  private NSTextField statusTextField, usernameTextField, passwordTextField, confirmTextField, emailTextField;
  private NSButton      registerButton;
  
  /** We need to keep track of the user's choices 
    **/
  
  private String username, password, confirm, email;
  
  /** Constructor
    **/
  
  public RegisterController () {
    // getInstance returns null until a controller has been constructed, and afterwards returns the
    // most recently constructed one.
    instance = this;
  } 
  
  /** Init UI
    **/ 
  
  public void awakeFromNib () {
    // As window delegate this object receives windowWillClose, and as text-field delegate it
    // receives controlTextDidChange for each keystroke.
    registerPanel.setDelegate(this);
    usernameTextField.setDelegate(this);
    passwordTextField.setDelegate(this);
    confirmTextField.setDelegate(this);
    emailTextField.setDelegate(this);
    // Starts from an empty form whose status line shows the placeholder URL.
    resetPanel();
  } 
  
  /** Do the registration (connect--asynchronously--to the server)
    **/ 
  
  public void register (Object sender) {
    Log.log("starting registration");
    
    // Disabling the fields before the thread starts keeps username, password, confirm and email
    // from changing while RegisterThread reads them from another thread.
    setRegistering(true);
    // The thread gets this object and a method name, so its result arrives later in
    // registerCallback rather than being returned here.
    RegisterThread register = new RegisterThread(this, "registerCallback");
    register.start();
  } 
  
  /** Ask the user to confirm cancelling the registration 
    **/ 
  
  public void cancel (Object sender) {
    String title   = "Are you sure you want to cancel this registration?"; 
    String message = "An account with Selrorex is required for publishing.";
    message += "  If you cancel now, you may be asked for an existing username and password while publishing.";
    String cancel = "Cancel Registration";
    String resume = "Resume Registration";

    NSSelector didEnd = new NSSelector("cancelCallback", 
           new Class [] { NSWindow.class, 
                          int.class, 
                          Object.class });       
    
    // The sheet hangs off the registration window: Cancel Registration is the default button and
    // Resume Registration the alternate, which cancelCallback tells apart by return code.
    NSAlertPanel.beginInformationalAlertSheet(title, cancel, resume, null, usernameTextField.window(),  this, didEnd, null, null, message);
  } 
  
  /** Action.
    **/ 
  
  public void cancelCallback (NSWindow sheet, int returnCode, Object contextInfo) {
    // AlternateReturn is the Resume Registration button; any other return code cancels.
    if (returnCode == NSAlertPanel.AlternateReturn) {
      Log.log("resuming registration");
    } else {
      Log.log("cancelling registration");
      // Hiding the window with orderOut does not send windowWillClose, so closePanel is called
      // directly to clear the form and notify MainController.
      registerPanel.orderOut(null);
      closePanel();
    }
  } 
    
  /** Display the main registration panel 
    **/ 
  
  public void display (Object sender) {
    Log.log("displaying registration panel");
    registerPanel.makeKeyAndOrderFront(null);
  } 
  
  /** Callback
    **/

  public void registerCallback (NSTimer timer) {
    // Restores the controls and the URL status line first, so an error message set below is not
    // overwritten.
    setRegistering(false);
    
    // The worker's outcome arrives as the timer's userInfo: null means every check passed and the
    // server accepted the account.
    RegisterError error = (RegisterError) timer.userInfo();
    if (error == null) {
    
      // Saved before closing, because closing the window runs closePanel, whose resetPanel blanks
      // these fields.
      Prefs.instance().setUsername(username);
      Prefs.instance().setPassword(password);
      Prefs.instance().setEmail(email);
      MainController.getInstance().loginController.loadForm();
      
      // Closes the window as if its close button were pressed, which sends windowWillClose to this
      // delegate.
      statusTextField.window().performClose(null);
      MainController.getInstance().registrationFinished();
    
    } else {

      // Red text marks the error; the responder is null for server-side failures that point at no
      // particular field.
      setStatusMessage(error.getMessage(), true);
      registerPanel.makeFirstResponder(error.getResponder());
    }    
  } 
  
  /** Typing; this is a good place to update the status text field, as things change 
    **/ 
  
  public void controlTextDidChange (NSNotification aNotification) {
    // Any edit in any field re-reads all four, so the strings match what is on screen and the
    // status URL follows the username.
    username = usernameTextField.stringValue();
    password = passwordTextField.stringValue();
    confirm  = confirmTextField.stringValue();    
    email    = emailTextField.stringValue();
    
    setStatusUrl();
  } 
  
  // Window Delegation 
  
  /** We agreed to be the NSWindowDelegate for the registration panel, so when the window closes, we have
    * to close the panel.
    **/
  
  public void windowWillClose (NSNotification notification) {
    // Handles closing by the window's own close button and by performClose after a successful
    // registration.
    closePanel();
  } 
    
  // Private Methods
  
  /** Clean up the panel 
    **/ 
  
  private void closePanel () {
    resetPanel();
    MainController.getInstance().registrationFinished();
  } 
  
  /** Reset the panel 
    **/ 
  
  private void resetPanel () {
    Log.log("resetting registration panel");

    // Empty strings rather than null keep the validators and setStatusUrl working if Register is
    // pressed before any typing.
    username = password = confirm = email = "";
    usernameTextField.setStringValue("");
    passwordTextField.setStringValue("");
    confirmTextField.setStringValue("");
    emailTextField.setStringValue("");
    setStatusUrl();
    // Puts the cursor back in the username field for the next attempt.
    registerPanel.makeFirstResponder(usernameTextField);
  } 
    
  /** Enable / disable controls for registration 
    **/ 
  
  private void setRegistering (boolean registering) {
    if (registering) {
      setStatusMessage("Registering...", false);
      statusProgressIndicator.startAnimation(null);
    } else {
      // Leaving registration mode shows the URL again; registerCallback may then replace it with
      // an error.
      setStatusUrl();
      statusProgressIndicator.stopAnimation(null);
    }
    
    // The Register button is disabled too, so a second RegisterThread cannot be started from it
    // while one is running.
    usernameTextField.setEnabled(!registering);
    passwordTextField.setEnabled(!registering);
    confirmTextField.setEnabled(!registering);
    emailTextField.setEnabled(!registering);
    registerButton.setEnabled(!registering);
  } 
  
  /** Set the status field to contain the user's URL
    **/ 
  
  private void setStatusUrl () {
    String subdomain = StringUtils.hasContent(username) ? username : "<username>"; 
    setStatusMessage("http://" + subdomain + "." + Prefs.domain(), false);
  } 
    
  /** Set the status field message's display attributes
    **/ 
  
  private void setStatusMessage (String message, boolean error) {
    statusTextField.setStringValue(message);
    // Errors show in red; ordinary status text uses the dimmed disabled-control colour.
    statusTextField.setTextColor(error ? NSColor.redColor() : NSColor.disabledControlTextColor());
  } 

  // Validation 

  /** Username validation 
    **/ 
  
  private static boolean validateUsername (String username) {
    // A letter or digit, then groups of letters or digits each optionally led by one hyphen or
    // underscore: "a-b_c1" passes, while "-ab", "ab-" and "a--b" fail.
    String valid = "[a-zA-Z0-9]([-_]?[a-zA-Z0-9]+)*";
    // The null check must come first because matches would throw on null; the pattern already
    // rejects "", so accepted lengths are 1 to 44.
    return (username != null && username.matches(valid) && username.length() > 0 && username.length() < 45);
  } 
  
  /** Encoding-safe password test 
    **/ 
  
  private static boolean validatePassword (String password) {
    // Any run of ASCII characters except space, tab, newline, vertical tab, form feed and carriage
    // return.
    String valid = "([\\x00-\\x7F&&[^ \\t\\n\\x0B\\f\\r]])*";
    // Length must be 4 to 44: "abc" fails and "abcd" passes.
    return (password != null && password.matches(valid) && password.length() > 3 && password.length() < 45);
  } 
 
  
  /** RegisterError
    **/ 
  
  private static class RegisterError {
    
    private String message;
    /**
     * Field to focus when the error is shown, or null when no single field is at fault.
     */
    private NSTextField responder;
    
    public RegisterError (String message, NSTextField responder) {
      this.message = message;
      this.responder = responder;
    } 
    
    public String getMessage () { return message; }
    public NSTextField getResponder () { return responder; }
    
  } 
  
  /** RegisterThread
    **/ 
  
  private class RegisterThread extends WorkerThread {
    
    public RegisterThread (Object target, String method) {
      // currentRunLoop is read in the constructor, on the thread that calls register, so
      // WorkerThread is given the caller's run loop rather than the worker's for the callback.
      super("regi", NSRunLoop.currentRunLoop(), target, method);
    } 

    public void run () {

      // Stays null only when every check passes and no exception is thrown.
      RegisterError error = null;
      
      try {
        
        // Checks run in order and stop at the first failure, so the server is contacted only for
        // input that passes all three local tests.
        if (!validateUsername(username)) {
          error = new RegisterError("Invalid username", usernameTextField);
        } else if (!validatePassword(password)) {
          error = new RegisterError("Invalid password", passwordTextField);
        } else if (!password.equals(confirm)) {
          // A mismatch focuses the password field, not the confirmation field.
          error = new RegisterError("Passwords do not match", passwordTextField);
        } else {
          Utils.pause(500); 
          Response response = SelrorexService.register(username, password, email);
          
          // A conflict means the name is taken and focuses the username field; service-unavailable
          // gives a message with no field to focus.
          if (response.conflict()) {
            error = new RegisterError("Sorry, this username is already taken", usernameTextField);
          } else if(response.serviceUnavailable()) {
            error = new RegisterError("Registration currently unavailable", null);
          } else {
            // Any other response goes through validate; if that throws, the catch below turns it
            // into the generic failure message.
            response.validate();
          } 
          
        } 
      
      } catch (Exception e) {
        // Any exception, from validation or from the service call, is logged in full but reported
        // to the user only as a retry message.
        Log.error("Error during registration", e);
        error = new RegisterError("Registration failed, try again later", null);
      } 
      
      // Reached on every path, success or failure, so registerCallback always runs to re-enable
      // the controls.
      callback(error);
      
    } 
    
  } 
  
}
