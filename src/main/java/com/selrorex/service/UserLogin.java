/*
 * Wraps the response to a login request. Constructing it stores the returned signature in Prefs
 * and sets the S3 id, host and bucket. The accessors turn the HTTP status and the level, status
 * and term-days-left fields into yes-or-no answers.
 */
package com.selrorex.service;

import com.selrorex.http.Response;
import com.selrorex.storage.s3.S3;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;

/**
 * Encapsulates the response from a login request.
 */
public class UserLogin {

    private Response response;

    /**
     * The side effects run before any status check, so they happen for failed logins too.
     */
    public UserLogin(Response response) {
        Log.log("creating UserLogin");
        this.response = response;
        Prefs.instance().setSignature(response.getProperty("signature"));
        S3.setId(response.getProperty("s3-id"));
        S3.setHost(response.getProperty("s3-host"));
        S3.setBucket(response.getProperty("s3-bucket"));
    }
    
    public boolean succeeded() { return response.ok(); }

    public boolean invalidPassword() { return response.unauthorized(); }

    public boolean publisherRejected() { return response.forbidden(); }

    public boolean usernameNotFound() { return response.notFound(); }

    public boolean invalidDate() { return response.preconditionFailed(); }
    
    public boolean unavailable() { return response.serviceUnavailable(); }
   
    public boolean isTrial() { return response.is("level", "trial"); }
    
    public boolean isBasic() { return response.is("level", "basic"); }
    
    public boolean isPro() { return response.is("level", "pro"); }
    
    public boolean isActive() { return response.is("status", "active"); }
    
    public boolean isCancelled() { return response.is("status", "cancelled"); }
    
    public boolean isExpired() { return response.is("status", "eot"); }
    
    public boolean termWillEnd() { return response.containsKey("term-days-left"); }
    
    /**
     * With term-days-left 10 this is true and termHasEnded false; with -3 both are true.
     */
    public boolean termWillEndSoon() {
        return termWillEnd() && (termDaysLeft() < 15);
    }
    
    public boolean termHasEnded() {
        return termWillEnd() && (termDaysLeft() < 0);
    }
    
    /**
     * getInt is called without a presence check; termWillEnd tells whether the field exists.
     */
    public int termDaysLeft() { return response.getInt("term-days-left"); }
    
    /**
     * Adds 15 to the term days; for example -3 days left gives 12.
     */
    public int galleryDaysLeft() { return 15 + termDaysLeft(); }
    
    public String sign() { return response.getProperty("signature"); }
    
    public String getDigest() { return response.getProperty("digest"); }
}
