/*
 * Runs a feedback panel that checks the summary and description are filled in, then posts the form
 * to "/feedback" on a background worker so the panel stays responsive. The worker is built with
 * this controller and the method name "sendFinished", reads the controls directly, and hands a
 * Boolean result to finished. sendFinished restores the Send button and shows a success or failure
 * sheet. The send field keeps the running worker so that windowWillClose can cancel it. A
 * cancelled worker reports no result.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.selrorex.http.Rest;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.WorkerThread;

import java.util.HashMap;
import java.util.Map;

public class FeedbackController extends NSObject {
	private static final long serialVersionUID = 1;
		
	/**
	 * Latest worker started by send; it is cleared only on cancel, so it may still point to a
	 * finished thread.
	 */
	private SendThread send;
	
	private NSPanel panel;
	private NSTextField emailTextField;
	private NSTextField summaryTextField;
	private NSTextView descriptionTextView;
	private NSButton includeLogsButton;
	private NSProgressIndicator statusProgress;
	private NSButton sendButton;

    public void awakeFromNib() {
    	resetPanel();
		// Becoming the panel's delegate is what lets windowWillClose be called when the panel
		// closes.
		panel.setDelegate(this);
    }
    
	public void show(Object sender) {
		// resetPanel leaves the log checkbox alone, so only show clears it, while awakeFromNib
		// keeps its initial state.
		includeLogsButton.setState(NSCell.OffState);
    	resetPanel();
		panel.makeKeyAndOrderFront(sender);
	}

	public void send(Object sender) {
		String summary = summaryTextField.stringValue();
		String description = descriptionTextView.string();

		// Summary is checked first, so if both fields are empty only the summary alert appears.
		if (!StringUtils.hasContent(summary)) {
			String title = "The 'Summary' field is required.";
			String message = "Please enter a short but informative summary.";
			NSAlertPanel.beginInformationalAlertSheet(title, "OK", null, null, panel, this, null, null, null, message);
		} else if (!StringUtils.hasContent(description)) {
			String title = "The 'Description' field is required.";
			String message = "Please enter a thorough but concise description";
			NSAlertPanel.beginInformationalAlertSheet(title, "OK", null, null, panel, this, null, null, null, message);
		} else {
			statusProgress.startAnimation(sender);
			// A disabled button cannot start a second worker that would replace send while one is
			// still running.
			sendButton.setEnabled(false);
			sendButton.setTitle("Sending...");
			send = new SendThread(this, "sendFinished");
			send.start();
		}
	}
	
	public void sendFinished(Object info) {
		statusProgress.stopAnimation(null);
		sendButton.setTitle("Send");
		sendButton.setEnabled(true);
		
		// The worker only ever passes Boolean.TRUE or Boolean.FALSE, so this cast holds.
		if ((Boolean)info) {
			String title = "Feedback Sent Successfully!";
			String message = "Thanks for your feedback. If you've included your email address, we'll try to get back to you as soon as possible.";
			// The argument types must match closePanel(NSWindow, int, Object) exactly, or the
			// sheet cannot call it when it ends.
			NSSelector closePanel = new NSSelector("closePanel", new Class[] { NSWindow.class, int.class, Object.class });
			// Only a successful send closes the panel, through closePanel when the sheet ends. A
			// failure leaves the typed text in place for a retry.
			NSAlertPanel.beginInformationalAlertSheet(title, "OK", null, null, panel, this, closePanel, null, null, message);
		} else {
			String title = "Sending Feedback Failed!";
			String message = "We're sorry, but your feedback has failed to reach its destination. You can try again or send us an email directly.";
			NSAlertPanel.beginCriticalAlertSheet(title, "OK", null, null, panel, this, null, null, null, message);
		}
	}

    public void closePanel(NSWindow sheet, int returnCode, Object contextInfo) {
    	panel.orderOut(null);
    }

	public void windowWillClose(NSNotification notification) {
		// A worker that has already finished is not alive and needs no cancelling.
		if (send!=null && send.isAlive()) {
			Log.log("cancelling send");
			send.cancel();
			send = null;
		}
	}
	
	private void resetPanel() {
		String email = StringUtils.stringOrEmpty(Prefs.instance().email());
		emailTextField.setStringValue(email);
		summaryTextField.setStringValue("");
		descriptionTextView.setString("");
		statusProgress.stopAnimation(null);
		sendButton.setTitle("Send");
		sendButton.setEnabled(true);
		panel.makeFirstResponder(emailTextField);
	}
	
	private class SendThread extends WorkerThread {
		public SendThread(Object target, String method) {
			super("send", target, method);
		}
		
		/**
		 * On success the early return skips the failure report. An exception from post or validate
		 * falls through to report FALSE.
		 */
		public void run() {
			try {
				Log.log("sending feedback");
				Map params = new HashMap();
				params.put("email", emailTextField.stringValue());
				params.put("summary", summaryTextField.stringValue());
				params.put("description", descriptionTextView.string());
				if (includeLogsButton.state() == NSCell.OnState) {
					params.put("logs", Log.readLog());
				}
				Rest.post("/feedback", params, false).validate();
				
				// Checking for cancellation means a panel closed mid-send gets no result sheet.
				if (!isCancelled()) {
					finished(Boolean.TRUE);
				}
				return;
			} catch (Exception e) {
				Log.error("error sending feedback", e);
			}
			
			if (!isCancelled()) {
				finished(Boolean.FALSE);
			}
		}
	}
}
