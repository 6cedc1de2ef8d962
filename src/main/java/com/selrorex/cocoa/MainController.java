/*
 * Runs the main window of a Cocoa app that loads an iPhoto library and publishes the chosen
 * photos, moving through a workflow held in the int field state. Startup fades in the status panel
 * and loads the library on a background thread, then shows the albums view. Publishing goes
 * register → log in → optional reminder or expiry notice → load photos → prepare → optional delete
 * warning → publish, and ends by going back to idle. The public step methods each set state and
 * show the panel for that step. The two segmented buttons are relabelled with setActions, and
 * alternateAction and defaultAction choose what a click does from the current state. fadeIn tracks
 * which panel is showing.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSDrawer;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSSegmentedControl;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSTimer;
import com.selrorex.iphoto.Library;
import com.selrorex.service.UserLogin;
import com.selrorex.util.Cache;
import com.selrorex.util.FileWatcher;
import com.selrorex.util.Info;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.Utils;
import com.selrorex.util.ViewFader;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Main controller object.
 * 
 */
public class MainController extends NSObject {

    private static final long serialVersionUID = 1L;

    /**
     * Steps of the workflow, stored in state. IDLE is 0, so a new controller starts idle because
     * an int field defaults to zero.
     */
    private static final int IDLE = 0;
    private static final int LOADING_LIBRARY = 1;
    private static final int REGISTERING = 2;
    private static final int LOGGING_IN = 3;
    private static final int EDITING_LOGIN = 4;
    private static final int REMINDING = 5;
    private static final int EXPIRED = 6;
    private static final int LOADING_PHOTOS = 7;
    private static final int PREPARING = 8;
    private static final int WARNING = 9;
    private static final int PUBLISHING = 10;
    private static final int PAUSED = 11;
    private static final int FINISHED = 12;

    /**
     * Set by the constructor, so getInstance returns the most recently built controller, or null
     * before one has been built.
     */
    private static MainController instance;
    
    //
    // Ivars
    //
    public NSDrawer photoDrawer;
    /**
     * Holds every panel as a subview. awakeFromNib sizes each panel except publishView to its
     * bounds.
     */
    public NSView contentView;
    
    public NSView albumsView;
    public NSView siteView;
    public NSView loginView;
    /**
     * Unlike the other panels, its frame is not reset to the content bounds. displayPublishView
     * and displayMainView pass its own frame size to WindowController.
     */
    public NSView publishView;
    public NSView statusView;
    public NSProgressIndicator statusProgress;
    public NSTextField statusTextField;
    public NSTextField statusSubTextField;
    
    public NSButton publishButton;
    public NSButton visitButton;
    public NSTextField mainTextField;
    /**
     * setActions only ever labels segment 0 of this control and of defaultButton, and hides a
     * control when its label is null.
     */
    public NSSegmentedControl alternateButton;
    public NSSegmentedControl defaultButton;
    
    public NSImageView resizeImageView;
    
    public LoginController loginController;
    public AlbumsController albumsController;
    public PublishController publishController;
    public RunLoop runLoop;
    
    /**
     * Current workflow step. loadLibrary only runs while it is IDLE, and the step methods check it
     * so that results arriving after a cancel are ignored.
     */
    private int state;
    
    /**
     * Panel last passed to fadeIn. It is the "from" view of the next fade.
     */
    private NSView currentView;
    
    /**
     * The drawer state the user asked for through displayPhotoDrawer. It is separate from whether
     * the drawer is open now, because publishing and the site view close the drawer but leave this
     * flag set, so the drawer can reopen afterwards.
     */
    private boolean photoDrawerOpen = false;
    
    private Library library;
    
    /**
     * Null until the first successful load. loadLibrary uses it to tell a first load from a
     * reload. LoadThread creates it.
     */
    FileWatcher watcher;
    
    /**
     * Whichever of albumsView or siteView was showing when publishing began, together with a copy
     * of its size. displayMainView restores both afterwards.
     */
    private NSView mainView;
    private NSSize mainSize;
    
    public static MainController getInstance() {
        return instance;
    }
    
    /**
     * Creates a new instance of MainController
     */
    public MainController() {
        Log.logln("Instantiating MainController");
        instance = this;
    }

    /**
     * Called when the nib is done loading.
     */
    public void awakeFromNib() {
        Log.log(Info.system());
        
        // As application delegate, this controller receives
        // applicationShouldTerminateAfterLastWindowClosed and applicationWillTerminate. As drawer
        // delegate, it receives drawerDidClose, which startPublish relies on.
        NSApplication.sharedApplication().setDelegate(this);
        photoDrawer.setDelegate(this);
        
        // Make sure all views match the size of the content view.
        albumsView.setFrame(contentView.bounds());
        siteView.setFrame(contentView.bounds());
        statusView.setFrame(contentView.bounds());
        loginView.setFrame(contentView.bounds());
        
        // By default show the status view.
        albumsView.setHidden(true);
        siteView.setHidden(true);
        loginView.setHidden(true);
        publishView.setHidden(true);
        statusView.setHidden(false);
        // Recorded so that the first fadeIn crossfades from the status panel that is visible here.
        currentView = statusView;
        
        // Add subviews.
        contentView.addSubview(albumsView);
        contentView.addSubview(siteView);
        contentView.addSubview(publishView);
        contentView.addSubview(statusView);
        // addSubview places each view above the ones added before it, so loginView ends up
        // topmost.
        contentView.addSubview(loginView);
        
        setLastPublishedText();
        Prefs.setPublishing(false);
        
        // Kick things off by loading the library in a background thread.
        statusProgress.startAnimation(null);
        // state is still IDLE at this point, so loadLibrary's guard passes and the background load
        // starts.
        loadLibrary(null);
    }

    /**
     * Only starts a load when idle, because setting LOADING_LIBRARY makes later calls log and
     * return until libraryLoaded sets IDLE again. A non-null watcher means a library has already
     * loaded once, so this is a reload and the drawer is closed first.
     */
    public void loadLibrary(Object sender) {
        if (state == IDLE) {
            if (watcher != null) {
                Log.log("reload library");
                photoDrawer.close();
                setStatus("Reloading iPhoto Library...", null);
            }
            else {
                setStatus("Loading iPhoto Library...", null);
            }
            
            fadeIn(statusView);
            LoadThread loader = new LoadThread();
            loader.start();
            state = LOADING_LIBRARY;
        }
        else {
            Log.log("not reloading library in a non-idle state");
        }
    }
    
    /**
     * Toggles between the two main views. A hidden siteView means it should be shown and the
     * drawer closed. Otherwise the albums view returns and the drawer reopens only if
     * photoDrawerOpen is still set.
     */
    public void selectView(NSButton button) {
        if (siteView.isHidden()) {
            fadeIn(siteView);
            
            // Close the photo drawer if it is open.
            photoDrawer.close();
        }
        else {
            fadeIn(albumsView);
            
            // Reopen the photo drawer if it was open.
            if (photoDrawerOpen) {
                openPhotoDrawer();
            }
        }
        
        setLastPublishedText();
    }
    

    public void emptyCache(Object sender) { 
        String title = "Are you sure you want to empty the cache?";
        
        String message = "Selrorex caches data on what photos have already been published.";
        message += " Deleting the cache will force Selrorex to ask our servers what photos";
        message += " are already online.  This could slow down the next publishing session";
        message += " but will not cause any photos to be uploaded that are already online.";
        
        // The selector name and its (NSWindow, int, Object) parameter types must match
        // emptyCacheCallback, or the sheet cannot call back.
        NSSelector didEnd = new NSSelector("emptyCacheCallback",
                new Class[] { NSWindow.class, int.class, Object.class } );
         
        NSAlertPanel.beginInformationalAlertSheet(title,
                                                  "Empty", // default
                                                  "Cancel", // alternate
                                                  null, // no third button
                                                  publishButton.window(),
                                                  this, // delegate
                                                  didEnd,
                                                  null,
                                                  null, // no context info
                                                  message);
    }
    /**
     * The alternate "Cancel" button leaves the cache. Any other code empties it.
     */
    public void emptyCacheCallback(NSWindow window, int code, Object info) {
        if (code != NSAlertPanel.AlternateReturn) {
            Log.log("emptying cache");
            Cache.empty();
        }
    }
    
    public void visit(Object sender) throws Exception {
        // new URL throws if the stored string is malformed. The exception leaves this method,
        // which declares throws Exception.
        String url = Prefs.instance().visitUrl();
        NSWorkspace.sharedWorkspace().openURL(new URL(url));
    }

    public void publish(Object sender) throws Exception {
        // library is assigned by LoadThread, so this needs a load to have started. With no enabled
        // photos, a sheet asks for confirmation first.
        if (library.photosAreEnabled()) {
            startPublish(sender);
        }
        else {
            String title = "Do you want to publish with no photos selected?";
            
            String message = "In order for any photos to be published, they must be selected.";
            message += " You can select photos to publish by clicking the 'Select All' or 'Select Photos' button";
            message += " from one of your albums.";
            
            NSSelector didEnd = new NSSelector("publishCallback",
                    new Class[] { NSWindow.class, int.class, Object.class } );
             
            // Choosing the default "Publish" returns a code other than AlternateReturn, so
            // publishCallback goes on to startPublish.
            NSAlertPanel.beginInformationalAlertSheet(title,
                                                      "Publish", // default
                                                      "Cancel", // alternate
                                                      null, // no third button
                                                      publishButton.window(), // window sheet is attached to
                                                      this, // delegate
                                                      didEnd,
                                                      null,
                                                      null, // no context info
                                                      message);
        }
    }
    public void publishCallback(NSWindow sheet, int returnCode, Object contextInfo) {
        // The alternate button is "Cancel".
        if (returnCode != NSAlertPanel.AlternateReturn) {
            // Delay calling startPublish if it was called from a callback so that the
            // sheet can be closed.
            NSTimer timer = new NSTimer(0.0, this, new NSSelector("startPublish", new Class[] {NSTimer.class}), null, false);
            // A zero-interval, non-repeating timer fires on a later pass of the run loop, after
            // this callback returns and the sheet is gone. The timer itself arrives as
            // startPublish's sender.
            NSRunLoop.currentRunLoop().addTimerForMode(timer, "NSDefaultRunLoopMode");
        }
        else {
            Log.log("cancelling publish");
        }
    }
    /**
     * Sets REGISTERING before anything else. If the drawer is open, closing it fires
     * drawerDidClose, which sees REGISTERING and calls register. Either way, register runs only
     * after the drawer has closed.
     */
    public void startPublish(Object sender) {
        state = REGISTERING;
        if (photoDrawer.state() == NSDrawer.OpenState) {
            photoDrawer.close();
        }
        else {
            register();
        }
    }

    /**
     * The states that throw are the ones where the workflow has hidden the alternate segment with
     * a null label. Examples are IDLE and FINISHED after setActions(null, null), and REGISTERING,
     * LOGGING_IN, LOADING_PHOTOS and PREPARING after setActions(null, "Cancel").
     */
    public void alternateAction(Object sender) {
        if (state == IDLE)
            throw new IllegalStateException();
        else if (state == REGISTERING)
            throw new IllegalStateException();
        else if (state == LOGGING_IN)
            throw new IllegalStateException();
        else if (state == EDITING_LOGIN)
            makeIdle();
        else if (state == REMINDING) {
            // In REMINDING the alternate label is "Purchase", so the purchase window opens and the
            // workflow stops.
            WindowController.getInstance().showPurchaser(sender);
            makeIdle();
        }
        else if (state == EXPIRED)
            makeIdle();
        else if (state == LOADING_PHOTOS)
            throw new IllegalStateException();
        else if (state == PREPARING)
            throw new IllegalStateException();
        else if (state == WARNING)
            makeIdle();
        else if (state == PUBLISHING) {            
            // In PUBLISHING and PAUSED the alternate label is "Cancel".
            publishController.cancelPublish();
            makeIdle();
        }
        else if (state == PAUSED) {            
            publishController.cancelPublish();
            makeIdle();
        }
        else if (state == FINISHED)
            throw new IllegalStateException();
    }
    
    /**
     * Each branch acts on the label that setActions gave the default segment in that state. For
     * example, "Cancel" while loading photos calls cancelLoad, and "Continue" in EDITING_LOGIN
     * retries the login and stays in EDITING_LOGIN until loginFinished runs again.
     */
    public void defaultAction(Object sender) {
        if (state == IDLE)
            throw new IllegalStateException();
        else if (state == REGISTERING)
            makeIdle();
        else if (state == LOGGING_IN) {
            loginController.cancel();
            makeIdle();
        }
        else if (state == EDITING_LOGIN)
            loginController.login();
        else if (state == REMINDING)
            remindingFinished();
        else if (state == EXPIRED) {
            WindowController.getInstance().showPurchaser(sender);
            makeIdle();
        }
        else if (state == LOADING_PHOTOS) {
            publishController.cancelLoad();
            makeIdle();
        }
        else if (state == PREPARING) {
            publishController.cancelPrepare();
            makeIdle();
        }
        else if (state == WARNING)
            deleteWarningFinished();
        else if (state == PUBLISHING) {      
            // Pause and Resume swap both the label and the state between PUBLISHING and PAUSED, so
            // the next click does the opposite.
            publishController.pausePublish();
            setActions("Cancel", "Resume");
            state = PAUSED;
        }
        else if (state == PAUSED) {      
            publishController.resumePublish();
            setActions("Cancel", "Pause");
            state = PUBLISHING;
        }
        else if (state == FINISHED) {
            makeIdle();
        }
    }
    
    private void makeIdle() {
        makeIdle(null);
    }
    
    /**
     * This overload takes an NSTimer so it can be the target of the 2-second timer set in
     * publishFinished.
     */
    private void makeIdle(NSTimer timer) {
        state = IDLE;
        displayMainView();
        if (photoDrawerOpen) {
            openPhotoDrawer();
        }
    }

    //
    // Workflow
    //
    private void register() {
        // Runs with state REGISTERING, either straight from startPublish or from drawerDidClose.
        Log.log("register()");
        
        displayPublishView();
        
        // Preferences are saved before the stored username is read.
        Prefs.instance().save();
        
        // If a username is already stored then skip the registration screen.
        if (StringUtils.hasContent(Prefs.instance().username())) {
            registrationFinished();
        }
        else {
            setSubStatus("Registering");
            RegisterController.getInstance().display(null);
        }
    }
    
    /**
     * Passes the new library to both controllers, then sets IDLE so a reload or publish can start.
     * The drawer reopens here at its current size, without the saved size that openPhotoDrawer
     * applies.
     */
    public void libraryLoaded() {
        Log.log("Library Loaded");
        
        Info.system().setLibrary(library);
        
        albumsController.setLibrary(library);
        publishController.setLibrary(library);
        
        state = IDLE;
        publishButton.setEnabled(true);
        
        Log.log("fade in album view");
        
        fadeIn(albumsView);
        
        if (photoDrawerOpen) {
            // 2 is the right (max X) edge
            photoDrawer.openOnEdge(2);
        }
    }
    
    /**
     * The REGISTERING guard drops a late call after the user cancelled, because that cancel made
     * the state IDLE.
     */
    public void registrationFinished() {
        if (state == REGISTERING) {
            Log.log("registrationFinished()");
            state = LOGGING_IN;
            setSubStatus("Logging In");
            loginController.login();
        }
    }
    
    /**
     * Builds the end of a sentence. For example, 0 gives "today", 1 gives "tomorrow", 3 gives "in
     * 3 days", and any negative value gives "soon".
     */
    private static String days(int days) {
        if (days == 0) {
            return "today";
        }
        else if (days == 1) {
            return "tomorrow";
        }
        else if (days < 0) {
            return "soon";
        }
        else {
            return "in " + days + " days";
        }
    }
    
    /**
     * The tests run in order and the first match wins. Trial accounts are checked first: ended,
     * ending, or plain trial. Then come ended and ending-soon paid accounts. An account matching
     * none of these skips the notice and goes straight to loading photos.
     */
    public void loginFinished() {
        Log.log("loginFinished()");
        
        // A cancel during LOGGING_IN goes through makeIdle, so a login result that arrives later
        // finds IDLE and is only logged.
        if (state == LOGGING_IN || state == EDITING_LOGIN) {
            if (loginController.loggedIn()) {
                UserLogin login = loginController.userLogin();

                // Is it a trial?
                if (login.isTrial() && login.termHasEnded()) {
                    state = EXPIRED;
                    
                    String msg = "Your gallery is still online, but will be deleted " + days(login.galleryDaysLeft()) + "." +
                              "  If you would like to continue using" +
                              " the service, please purchase a subscription.  It's easy and safe" +
                              " and won't take more than a minute or two of your time.  Thanks for trying Selrorex!";
                    loginController.displayMessage("Your trial account has expired!", msg);
                    // In EXPIRED, the alternate "Cancel" goes idle and the default "Purchase"
                    // opens the purchase window and then goes idle.
                    setActions("Cancel", "Purchase");
                    fadeIn(loginView);
                }
                else if (login.isTrial() && login.termWillEnd()) {
                    state = REMINDING;
                    
                    String msg = "" +
                          "During your trial a maximum of 50 photos will be uploaded." +
                          "  If you have any questions or problems, please feel free" +
                          " to contact us." +
                          "\n\n" +
                          "Your trial account will expire " + days(login.termDaysLeft()) + ".";
                    
                    loginController.displayMessage("Thanks for trying Selrorex!", msg, "97_16");
                    // In REMINDING, the default "Continue" calls remindingFinished, which carries
                    // on with the publish.
                    setActions("Purchase", "Continue");
                    fadeIn(loginView);

                }
                else if (login.isTrial()) {
                    state = REMINDING;
                    
                    String msg = "" +
                          "During your trial a maximum of 50 photos will be uploaded." +
                          "  If you have any questions or problems, please feel free" +
                          " to contact us.";
                    loginController.displayMessage("Thanks for trying Selrorex!", msg, "97_16");
                    setActions("Purchase", "Continue");
                    fadeIn(loginView);
                }
                else if (login.termHasEnded()) {
                    state = EXPIRED;
                    String msg = "Your gallery is still online, but will be deleted " + days(login.galleryDaysLeft()) + "." +
                        "  If you would like to continue using" +
                        " the service, please purchase a subscription.  It's easy and safe" +
                        " and won't take more than a minute or two of your time.  Thanks for using Selrorex!";
                    loginController.displayMessage("Your account has expired!", msg);
                    setActions("Cancel", "Purchase");
                    fadeIn(loginView);
                }
                else if (login.termWillEndSoon()) {
                    state = REMINDING;
                    
                    String msg = "Your account is approaching it's end of term and will expire " + days(login.termDaysLeft()) + "." +
                        "  If you would like to continue using the service, please purchase a new subscription.";
                    
                    loginController.displayMessage("Thanks for using Selrorex!", msg, "97_16");
                    setActions("Purchase", "Continue");
                    fadeIn(loginView);
                }
                else {
                    remindingFinished();
                }
            }
            else {
                // Waits before showing the failure. EDITING_LOGIN then lets "Continue" call login
                // again, and that result comes back into this method.
                Utils.pause(1000L);
                state = EDITING_LOGIN;
                setActions("Cancel", "Continue");
                Log.log("login failed");
                
                loginController.loginFinished();
                fadeIn(loginView);
            }
        }
        else {
            // This can occur if the login was cancelled.
            Log.log("login cancelled");
            
        }
    }
    
    /**
     * Only a default "Cancel" is shown here. Clicking it in LOADING_PHOTOS calls cancelLoad and
     * goes idle.
     */
    public void remindingFinished() {
        state = LOADING_PHOTOS;
        setSubStatus("Loading Photos");
        setActions(null, "Cancel");
        fadeIn(statusView);
        publishController.load(loginController.userLogin());
    }
    
    /**
     * No setActions call, so the "Cancel" from loading stays, and in PREPARING it calls
     * cancelPrepare.
     */
    public void photosLoaded() {
        setSubStatus("Comparing Content");
        state = PREPARING;
        publishController.prepare();
    }
    
    /**
     * WARNING is set before the test, so the warning's Cancel and Continue are ready. For example,
     * with the preference on and 6 deletions the sheet is shown, while with 5 deletions or the
     * preference off it goes straight to publishing.
     */
    public void prepareFinished() {
        state = WARNING;
        
        int del = publishController.getDeleteCount();
        if (Prefs.instance().warnWhenDeleting() && del > 5) {
            String msg = "" +
                  "By continuing,  " + del + " photos will be deleted from the server." +
                  " In order for these photos to be published at a later point, they will" +
                  " have to be uploaded again at that time.";
            
            loginController.displayMessage("Delete " + del + " photos while publishing?", msg);
            setActions("Cancel", "Continue");
            fadeIn(loginView);
        }
        else {
            deleteWarningFinished();
        }
    }
    
    /**
     * Reached from prepareFinished or from the warning's "Continue".
     */
    public void deleteWarningFinished() {
        state = PUBLISHING;
        fadeIn(publishView);
        setActions("Cancel", "Pause");
        publishController.publish();
    }

    /**
     * FINISHED hides both segments. A non-repeating 2.0-second timer then calls makeIdle(NSTimer)
     * to bring back the main view.
     */
    public void publishFinished() {
        state = FINISHED;
        
        Log.log("publish finished!");
        
        // Record when the photos were last published.
        Prefs.instance().setLastPublished();
        setActions(null, null);
        
        NSTimer timer = new NSTimer(2.0, this, new NSSelector("makeIdle", new Class[] {NSTimer.class}), null, false);
        NSRunLoop.currentRunLoop().addTimerForMode(timer, "NSDefaultRunLoopMode");
    }

    public void publishFailed() {
        Log.log("publish failed");
        
        // A prepare or publish that threw brings back the main view, with the failure in a sheet.
        makeIdle();
        // No delegate or selector is given, so dismissing the sheet triggers nothing more.
        NSAlertPanel.beginCriticalAlertSheet("Unexpected publishing failure, please try again later", "OK", null, null, publishButton.window(), null, null, null, null, "");
    }
    
    //
    // Other callbacks
    //
    public boolean applicationShouldTerminateAfterLastWindowClosed(NSApplication app) {
        // Returning true quits the app when its last window closes, which leads to
        // applicationWillTerminate.
        return true;
    }

    /**
     * Stores the drawer's current content size so that openPhotoDrawer can restore it on the next
     * launch.
     */
    public void applicationWillTerminate(NSNotification aNotification) {
        NSSize drawerSize = photoDrawer.contentSize();
        Log.log("drawer size: " + drawerSize);
        
        Prefs.setPhotoDrawerSize(drawerSize);
        Prefs.instance().save();
    }

    /**
     * Returning the window's current size blocks resizing while both albumsView and siteView are
     * hidden. Otherwise the proposed size is accepted.
     */
    public NSSize windowWillResize(NSWindow sender, NSSize proposedFrameSize) {
        if (albumsView.isHidden() && siteView.isHidden()) {
            return sender.frame().size();
        }
        else {
            return proposedFrameSize;
        }
    }
    
    /**
     * Second half of startPublish. The publish only continues when the drawer closed because of
     * it.
     */
    public void drawerDidClose(NSNotification notification) {
        if (state == REGISTERING) {
            register();
        }
    }

    //
    // Implementation
    //
    public void displayPhotoDrawer(boolean display) {
        if (display) {
            openPhotoDrawer();
            photoDrawerOpen = true;
        }
        else {
            photoDrawer.close();
            photoDrawerOpen = false;
        }
    }
    
    /**
     * Remembers which main view was visible and copies its size into mainSize. It then removes
     * both main views and asks WindowController to switch to the publishing layout, using the
     * albums and publish panel sizes.
     */
    private void displayPublishView() {
        Prefs.setPublishing(true);
        mainView = albumsView.isHidden() ? siteView : albumsView;
        mainSize = new NSSize(mainView.frame().size());
        
        setStatus("Preparing to Publish...", null);
        fadeIn(statusView);
        
        publishButton.setHidden(true);
        visitButton.setHidden(true);
        mainTextField.setHidden(true);
        // Removed from contentView during publishing. displayMainView adds them back.
        albumsView.removeFromSuperview();
        siteView.removeFromSuperview();

        WindowController.getInstance().setPublishing(true, albumsView.frame().size(), publishView.frame().size());
        setActions(null, "Cancel");
        resizeImageView.setHidden(true);
    }
    
    /**
     * Undoes displayPublishView. It restores the buttons, passes the publish panel size and the
     * saved mainSize to WindowController, adds the main views back and fades to the remembered
     * mainView. It needs displayPublishView to have set mainView first.
     */
    private void displayMainView() {
        Prefs.setPublishing(false);

        setStatus("Loading Library...", null);
        fadeIn(statusView);
        
        publishButton.setHidden(false);
        visitButton.setHidden(false);
        setActions(null, null);
        resizeImageView.setHidden(false);
        WindowController.getInstance().setPublishing(false, publishView.frame().size(), mainSize);
        
        contentView.addSubview(albumsView);
        contentView.addSubview(siteView);
        fadeIn(mainView);
        
        if (photoDrawerOpen) {
            openPhotoDrawer();
        }
        
        setLastPublishedText();
    }
    
    /**
     * Picks a phrase from the day difference that Utils computes, using integer division. For
     * example, 0 gives a clock time such as "3:05 PM", 1 gives "yesterday", 13 gives "13 days
     * ago", 20 gives 20/7 = "2 weeks ago", and 400 gives 400/365 = "1 years ago".
     */
    private void setLastPublishedText() {
        Date date = Prefs.instance().lastPublished();
        // Nothing has been recorded by publishFinished yet, so the text field is hidden.
        if (date == null) {
            mainTextField.setHidden(true);
        }
        else {
            Calendar now = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTime(date);
            
            int days = Utils.getDaysBetween(now, last);
            if (days == 0) {
                SimpleDateFormat format = new SimpleDateFormat("h:mm aaa");
                String when = format.format(date);
                mainTextField.setStringValue("Last published at " + when);
                mainTextField.setHidden(false);
            }
            else if (days == 1) {
                mainTextField.setStringValue("Last published yesterday");
                mainTextField.setHidden(false);
            }
            else if (days < 14)  {
                mainTextField.setStringValue("Last published " + days + " days ago");
                mainTextField.setHidden(false);
            }
            else if (days < 365) {
                int weeks = days / 7;
                mainTextField.setStringValue("Last published " + weeks + " weeks ago");
                mainTextField.setHidden(false);
            }
            else {
                int years = days / 365;
                mainTextField.setStringValue("Last published " + years + " years ago");
                mainTextField.setHidden(false);
            }
        }
    }
    
    private void setStatus(String text, String subtext) {
        statusTextField.setStringValue(StringUtils.stringOrEmpty(text));
        statusSubTextField.setStringValue(StringUtils.stringOrEmpty(subtext));
    }
    
    private void setSubStatus(String text) {
        statusSubTextField.setStringValue(StringUtils.stringOrEmpty(text));
    }
    
    /**
     * A null label hides that segment and keeps its old text. A non-null label sets segment 0 and
     * shows the control.
     */
    private void setActions(String alternateAction, String defaultAction) {
        Log.log("setting actions: " + alternateAction + " - " + defaultAction);
        
        if (alternateAction != null) {
            alternateButton.setLabel(alternateAction, 0);
        }
        if (defaultAction != null) {
            defaultButton.setLabel(defaultAction, 0);
        }
        
        alternateButton.setHidden(alternateAction == null);
        defaultButton.setHidden(defaultAction == null);
        
        Log.log("finished setting actions");
    }
    
    /**
     * Does nothing when the view is already current, so repeated calls for the same panel cause no
     * fade.
     */
    private void fadeIn(NSView view) {
        if (view != currentView) {
            ViewFader.fade(currentView, view, true);
            currentView = view;
        }
    }
    
    /**
     * Loads the library off the main thread. It polls isLoading every 100, updates the
     * preferences, then reports through runLoop.libraryLoaded. If anything throws, it logs and
     * rethrows, libraryLoaded is never reached, and state stays LOADING_LIBRARY.
     */
    private class LoadThread extends Thread {
        
        public LoadThread() {
            super("load");
        }
        
        public void run() {
            try {
                Log.logln("Loading Library");
                // Replaces the shared library field on each load or reload.
                library = new Library();
                while (library.isLoading()) {
                    Utils.pause(100L);
                }
                Prefs.instance().update(library);
                runLoop.libraryLoaded();
                
                // The watcher is created and started only on the first successful load, on that
                // library's file. Later reloads keep the same watcher.
                if (watcher == null) {
                    watcher = new FileWatcher(library.getFile());
                    watcher.start();
                }
            }
            catch (Exception e) {
                Log.error(e);
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Applies the size saved by applicationWillTerminate, if there is one, before opening the
     * drawer on the right edge.
     */
    private void openPhotoDrawer() {
        NSSize size = Prefs.photoDrawerSize();
        if (size != null) {
            photoDrawer.setContentSize(size);
        }
        // 2 is the right (max X) edge
        photoDrawer.openOnEdge(2);
    }
}
