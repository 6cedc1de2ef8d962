/*
 * Starts a subscription purchase by logging in on a background worker and then opening a PayPal
 * checkout page in the browser. The purchase action turns on the busy UI and starts the worker,
 * which pauses, logs in and passes the UserLogin back to loginFinished; that method reads the
 * result from the timer's userInfo. Accounts that are trial, cancelled or past their term go on to
 * readPlan, which builds the checkout URL from the selected plan and hides the window. Other
 * outcomes show an alert sheet on the plan window. Every path through loginFinished ends by
 * turning the busy UI off.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSTimer;
import com.selrorex.service.SelrorexService;
import com.selrorex.service.UserLogin;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.Utils;
import com.selrorex.util.WorkerThread;

import java.net.URL;
import java.net.URLEncoder;

public class SubscribeController {

	private static final String HOST = "www.paypal.com";
	private static final String EMAIL = "sales@vendor.example";
	
	private NSMatrix planMatrix;

	private NSProgressIndicator statusProgress;
	private NSTextField statusTextField; 
	private NSButton cancelButton; 
	private NSButton purchaseButton; 
	
	public void purchase(final Object sender) {
		login ();
	}
	
	
	/*
	 *  Background login
	 */
	private void login() {
		// The busy state is set before the worker starts, so the purchase and cancel buttons are
		// disabled for the whole login.
		setWorking (true);
		// The method name given here must match the public loginFinished(NSTimer) below, which
		// takes the result back from the worker.
		LoginWorker login = new LoginWorker (this, "loginFinished");
		login.start ();
	}
	
	/**
	 * True shows and animates the spinner and status text and disables both buttons; false
	 * reverses each of these.
	 */
	private void setWorking(boolean working) {
		if (working)
			statusProgress.startAnimation(null);
		else
			statusProgress.stopAnimation(null);
		
		statusProgress.setHidden(!working);
		statusTextField.setHidden(!working);
		
		cancelButton.setEnabled(!working);
		purchaseButton.setEnabled(!working);
	}
	
	private static class LoginWorker extends WorkerThread {

		public LoginWorker(Object target, String method) {
			super ("logn", target, method);
		}
		
		@Override
		public void run() {
			try {
				Utils.pause (1000);
				
				// If login throws, the exception is only logged and callback is not reached, so
				// loginFinished does not run.
				UserLogin login = SelrorexService.login();
				callback (login);
			}
			catch (Exception e) {
				Log.error ("error logging in", e);
			}
		}
	}
	
	public void loginFinished(NSTimer timer) {
		UserLogin login = (UserLogin)timer.userInfo ();

		if (login.succeeded ()) {
			
			// Only these three account states lead to payment; an account with an active,
			// unexpired subscription gets an informational sheet instead.
			if (login.isTrial () || login.isCancelled () || login.termHasEnded ()) {
				readPlan (login);
			}
			else {
				setWorking (false);
				
				NSAlertPanel.beginInformationalAlertSheet(
						"User '" + Prefs.instance ().username () + "' has already purchased a subscription to Selrorex.", 
						"OK", null, null, 
						planMatrix.window (), null, null, null, null, 
						"If you have questions or problems with publishing, please visit our website or contact us."
				);
			}
		}
		else {
			setWorking (false);
			NSAlertPanel.beginCriticalAlertSheet(
					"Logging in to Selrorex has failed", 
					"OK", null, null, 
					planMatrix.window (), null, null, null, null, 
					"Please make sure you have registered a trial user and can successfully publish to your gallery."
			);
		}
	}

	private void readPlan(UserLogin login) {
		NSCell cell = planMatrix.selectedCell ();
		try {
			// Tag 0 opens the yearly plan at 30 and tag 1 the monthly plan at 3; any other tag
			// opens nothing. The busy state is still cleared and the window is still hidden
			// afterwards, even when building or opening the URL throws.
			switch (cell.tag ()) {
				case 0:  // year
					launchPayPal (login, "Selrorex", "Y", 30);
					break;
				case 1:  // month
					launchPayPal (login, "Selrorex", "M", 3);
					break;
			}
		}
		catch (Exception e) {
			Log.error (e);
		}
		
		setWorking (false);
		planMatrix.window ().orderOut (null);
	}
	
	/**
	 * For freq "Y" and amount 30 the query carries a3=30%2e00 (30.00), p3=1 and t3=Y, which is one
	 * charge of 30.00 per year. item_number carries the stored username and custom carries the
	 * login's signature.
	 */
	private static void launchPayPal(UserLogin login, String name, String freq, int amount) throws Exception {
		String signature = login.sign();
		String username = Prefs.instance().username();

		String url = "https://" + HOST + "/cgi-bin/webscr"
					+ "?cmd=_xclick-subscriptions"
					+ "&business=" + URLEncoder.encode(EMAIL, "UTF-8")
					+ "&item_name=" + URLEncoder.encode(name, "UTF-8")
					+ "&item_number=" + URLEncoder.encode(username, "UTF-8")
					+ "&custom=" + URLEncoder.encode(signature, "UTF-8")
					+ "&no_shipping=1" 
					+ "&no_note=1"
					+ "&currency_code=USD"
					+ "&lc=US" 
					+ "&bn=PP%2dSubscriptionsBF"
					+ "&charset=UTF%2d8"
					+ "&a3=" + amount + "%2e00"
					+ "&p3=1"
					+ "&t3=" + freq
					+ "&src=1"
					+ "&sra=1"
					+ "" 
		;

		// open in browser
		NSWorkspace.sharedWorkspace ().openURL (new URL (url));
	}
	
}
