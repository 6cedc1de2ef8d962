/*
 * Wraps the outcome of an HttpURLConnection: it records the status, logs the method, URL and
 * status line, and for statuses below 300 parses the body into itself as Properties key/value
 * lines. Callers test the status with the predicate methods or with validate, and read body fields
 * with is and getInt.
 */
package com.selrorex.http;

import com.selrorex.util.Log;
import com.selrorex.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

public class Response extends Properties {
	
	private static final long serialVersionUID = 1L;

	private final int status;

    public Response(HttpURLConnection conn) throws IOException {
        status = conn.getResponseCode ();
        
        String message = conn.getResponseMessage ();
        Log.log (conn.getRequestMethod () + "  " + conn.getURL () + "  " + status + "  " + message);
        
        // Error bodies are never loaded, because for 4xx/5xx getInputStream throws; their stream
        // is closed.
        if (status < 300) {
            // The body must be in Properties format (name=value lines); anything else is parsed
            // into odd or empty keys and no error is raised.
            load (conn.getInputStream ());
            conn.getInputStream ().close ();
        } else if (conn.getErrorStream () != null) {
            conn.getErrorStream ().close ();
        }
    }
    
    public Response validate() throws IOException {
    	// Redirect statuses (3xx) are rejected as well; returning this lets callers chain
    	// request(...).validate().
    	if (status >= 300) 
    		throw new IOException ("Received unsuccessful status " + status);
    	return this;
    }

    public boolean ok() {
        return status == HttpURLConnection.HTTP_OK;
    }

    public boolean unauthorized() {
    	return status == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
    
    public boolean forbidden() {
    	return status == HttpURLConnection.HTTP_FORBIDDEN;
    }
    
	public boolean notFound () {
		return status == HttpURLConnection.HTTP_NOT_FOUND;
	}
	
	public boolean conflict () {
    	return status == HttpURLConnection.HTTP_CONFLICT;
	}
	
	public boolean preconditionFailed() {
    	return status == HttpURLConnection.HTTP_PRECON_FAILED;
	}
	
	public boolean serviceUnavailable () {
    	return status == HttpURLConnection.HTTP_UNAVAILABLE;  // 503
	}
    
	public boolean is (String name, String value) {
		// The value is compared ignoring case, so a body line "state=Active" matches is("state",
		// "active").
		return StringUtils.equalsIgnoreCase (value, getProperty (name));
	}
	
	public int getInt (String name) {
		// Throws NumberFormatException when the property is missing or not a decimal integer.
		return Integer.parseInt (getProperty (name));
	}
	
}
