/*
 * Drives the login area of the main window. login starts a background LoginThread that calls
 * SelrorexService.login, while a spinner replaces the status image and the tab view is hidden.
 * Unless it is cancelled, the thread stores its UserLogin in login and then names loginFinished on
 * MainController's instance. loginFinished here picks what to show from that result: the form for
 * a wrong username or password, otherwise a message tab. The form's text fields mirror the
 * username and password stored in Prefs.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTabView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSNotification;
import com.selrorex.service.SelrorexService;
import com.selrorex.service.UserLogin;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.WorkerThread;

public class LoginController {
	private static final String FORM = "form";
	private static final String MESSAGE = "message";
	
	private NSProgressIndicator loginProgress;
	private NSImageView loginImageView;
	private NSTextField statusTextField;
	private NSTabView loginTabView;
	private NSTextField usernameTextField;
	private NSTextField passwordTextField;
	private NSButton registerButton;
	private NSTextField messageTextField;

	private UserLogin login;
	private LoginThread loginThread;
	
	public void login() {
		// Any earlier thread is cancelled first, so its late result cannot overwrite this attempt.
		cancel();
		
		// Clearing login makes loggedIn false until the new thread finishes.
		login = null;
		display(null);
		startAnimation();
		statusTextField.setStringValue("Logging In...");
		// Passing null takes keyboard focus away from whichever field had it.
		NSApplication.sharedApplication().mainWindow().makeFirstResponder(null);
		
		loginThread = new LoginThread();
		loginThread.start();
	}
	
	public void cancel() {
		if (loginThread != null) {
			loginThread.cancel();
		}
	}
	
	/**
	 * True only after a finished, uncancelled login whose UserLogin reports success.
	 */
	public boolean loggedIn() {
		return login != null && login.succeeded();
	}
	
	public UserLogin userLogin() {
		return login;
	}
	
	public void loginFinished() {
		stopAnimation();
		
		// login is null when the service call threw. The checks below run in order and the first
		// match wins, so a result that flags several problems shows only the earliest.
		if (login != null) {
			if (login.usernameNotFound()) {
				// Only the username and password failures bring back the form, reloaded from
				// Prefs, so the user can correct it and retry.
				display(FORM);
				statusTextField.setStringValue("This username was not found");
			} else if (login.invalidPassword()) {
				display(FORM);
				statusTextField.setStringValue("This password was incorrect");
			} else if (login.invalidDate()) {
				displayMessage("Invalid login date", "The date used to login was incorrect.  Please check your system's date and timezone.");
			} else if (login.publisherRejected()) {
				displayMessage("Incompatible Selrorex version", "This version of Selrorex is incompatible with the Selrorex Server.  You must update to the latest version by clicking 'Selrorex' then 'Check for updates' in the menubar above.");
			} else if (login.unavailable()) {
				displayMessage("Login currently disabled", "Logging in to Selrorex is currently disabled.  This prevents any publishing or purchasing and is typically a sign of server maintenance being performed.  Please try again later.");
			} else {
				displayMessage("Unexpected login failure, please try again later", "");
			}
		} else {
			displayMessage("Unexpected login failure, please try again later", "");
		}
	}
	
	public void displayMessage(String status, String message) {
		// Uses the image named "10_16" for every message that names no image.
		displayMessage(status, message, "10_16");
	}

	public void displayMessage(String status, String message, String image) {
		stopAnimation();
		loginImageView.setImage(NSImage.imageNamed(image));
		display(MESSAGE);
		statusTextField.setStringValue(status);
		messageTextField.setStringValue(message);
	}
	
	private void startAnimation() {
		loginImageView.setHidden(true);
		loginProgress.setHidden(false);
		loginProgress.startAnimation(null);
	}
	
	private void stopAnimation() {
		loginProgress.stopAnimation(null);
		loginProgress.setHidden(true);
		loginImageView.setHidden(false);
	}
	
	/**
	 * The form's fields are the stored username and password: typing in them changes Prefs, which
	 * the next login sends.
	 */
	public void controlTextDidChange(NSNotification notification) {
		Prefs.instance().setUsername(usernameTextField.stringValue());
		Prefs.instance().setPassword(passwordTextField.stringValue());
	}
	
	public void loadForm() {
		usernameTextField.setStringValue(Prefs.instance().username());
		passwordTextField.setStringValue(StringUtils.stringOrEmpty(Prefs.instance().password()));
	}
	
	/**
	 * Any identifier other than FORM or MESSAGE, including null, hides the whole tab view.
	 */
	private void display(String identifier) {
		if (FORM.equals(identifier)) {
			loadForm();
			loginTabView.selectTabViewItemWithIdentifier(FORM);
			loginTabView.setHidden(false);
		} else if (MESSAGE.equals(identifier)) {
			loginTabView.selectTabViewItemWithIdentifier(MESSAGE);
			loginTabView.setHidden(false);
		} else {
			loginTabView.setHidden(true);
		}
	}
	
	private class LoginThread extends WorkerThread {
		/**
		 * ul stays null if the service call throws, and loginFinished reports that as an
		 * unexpected failure.
		 */
		private UserLogin ul = null;
		
		public LoginThread() {
			// The completion method is looked up on MainController's instance, not on this
			// controller.
			super("logn", MainController.getInstance(), "loginFinished");
		}
		
		public void run() {
			try {
				Log.logln("running user login");
				ul = SelrorexService.login();
			} catch (Exception e) {
				Log.logln(e.getMessage());
			}

			// A cancelled thread neither stores its result nor reports, so the state set by a
			// newer login is kept.
			if (isCancelled()) {
				Log.log("login cancelled");
			} else {
				Log.log("finishing login");
				login = ul;
				finished();
			}
		}
	}
}
