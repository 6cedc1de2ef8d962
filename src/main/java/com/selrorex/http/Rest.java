/*
 * Sends form-encoded HTTP requests to the server set in Prefs and wraps each reply in a Response.
 * The get, post, put and delete helpers build a path from a resource and optional key with
 * makeURI, then pass it to request. request adds Date, User-Agent, content type and optional Basic
 * credentials, writes any parameters as a UTF-8 form body, and retries failures with growing
 * pauses. The void variants always authenticate and hand the Response to validate instead of
 * returning it.
 */
package com.selrorex.http;

import com.selrorex.util.Info;
import com.selrorex.util.Iso8601;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Used to make HTTP/REST requests.  This class has static methods for GET, POST, PUT and 
 * DELETE.
 * <p>
 * These methods are called with a resource or URI and other parameters, and returns a 
 * Response object (which is just a Properties object with the parsed HTTP body).
 *
 */
public class Rest 
{
	
	/*------------------------------------------------------------------------------*/

	public static Response get (String uri, boolean auth) throws IOException
	{
		return request ("GET", uri, null, auth);
	}
	
	public static Response get (String resource, String key, boolean auth) throws IOException 
	{
		String uri = makeURI (resource, key);
		return request ("GET", uri, null, auth);
	}
	
	/*------------------------------------------------------------------------------*/

	public static Response post (String uri, Map parameters, boolean auth) throws IOException
	{
		return request ("POST", uri, parameters, auth);
	}
	
	public static Response post (String resource, String key, Map parameters, boolean auth) throws IOException
	{
		String uri = makeURI (resource, key);
		return request ("POST", uri, parameters, auth);
	}
	
	public static void post (String resource, String key, Map parameters) throws IOException
	{
		String uri = makeURI (resource, key);
		request ("POST", uri, parameters, true).validate ();
	}
	
	/*------------------------------------------------------------------------------*/
	
	public static Response put (String resource, String key, Map parameters, boolean auth) throws IOException
	{
		String uri = makeURI (resource, key);
		return request ("PUT", uri, parameters, auth);
	}
	
	public static void put (String resource, String key, Map parameters) throws IOException
	{
		String uri = makeURI (resource, key);
		request ("PUT", uri, parameters, true).validate ();
	}
	
	/*------------------------------------------------------------------------------*/
	
	public static void delete (String resource, String key) throws IOException 
	{
		String uri = makeURI (resource, key);
		request ("DELETE", uri, null, true).validate ();
	}
	
	/*------------------------------------------------------------------------------*/

	public static Response request (String method, String uri, Map parameters, boolean authenticate) throws IOException 
	{
		return request (method, uri, parameters, authenticate, 0);
	}
	
	/**
	 * attempt counts the retries already made; callers normally start at 0 through the overload
	 * above.
	 */
	public static Response request (String method, String uri, Map parameters, boolean authenticate, int attempt) throws IOException 
	{
		try {
			String url = Prefs.server () + uri;
			
			HttpURLConnection conn = (HttpURLConnection) new URL (url).openConnection ();
			
			conn.setRequestMethod (method);
	        conn.setRequestProperty ("Date", makeHttpDate ());
	        conn.setRequestProperty ("User-Agent", Info.system ().toString ());
	        conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
	        
			// Credentials are read from Prefs on each attempt and sent as the Base64 of
			// "username:password".
			if (authenticate) {
				String username = Prefs.instance ().username ();
				String password = Prefs.instance ().password ();
				conn.setRequestProperty ("Authorization", "Basic " + StringUtils.toBase64 (username + ":" + password));
			}
			
			if (parameters != null) {
				// Output must be enabled before getOutputStream is called, and headers cannot
				// change once the body is written, so the body is written last.
				conn.setDoOutput (true);
				
	            String form = urlEncode (parameters);
	            byte[] bytes = form.getBytes ("UTF-8");
	            
	            conn.getOutputStream ().write (bytes);
	            conn.getOutputStream ().close ();
	        }
			
			// An IOException thrown while building the Response is also caught below and retried.
			return new Response (conn);
		}
		catch (IOException x) {
			// The check uses the value before the increment. Attempts 0, 1 and 2 retry after
			// pauses of 1000, 2000 and 3000 ms, so at most four tries run and the fourth failure
			// is rethrown. The parameters are sent again on every try.
			if (attempt++ < 3) {
				Log.warning ("Request failed (" + x.getMessage () + "), trying again...");
				Utils.pause (attempt*1000);
				return request (method, uri, parameters, authenticate, attempt);
			}
			throw x;
		}
	}
	
	//--------------------------------------------------------------------------------
	
	private static String makeURI (String resource, String key) {
		try {
			// A null key yields the resource alone. Otherwise the key is URL-encoded for a path, so
			// "a b" becomes "resource/a%20b".
			return key == null ? resource : (resource + "/" + URLEncoder.encode (key, "UTF-8").replace ("+", "%20"));
		} 
		catch (UnsupportedEncodingException x) {
			// Java platforms must support UTF-8, so this only turns the checked exception into an
			// unchecked one.
			throw new RuntimeException (x);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static String urlEncode (Map parameters) {
		try {
			boolean first = true;
			StringBuffer form = new StringBuffer ();
			
			// Pairs follow the map's iteration order. Keys must be Strings or the cast throws
			// ClassCastException.
			for (Iterator iter = parameters.keySet ().iterator (); iter.hasNext (); ) {
				String name = (String) iter.next ();
				Object value = parameters.get (name);
				
				// skip nulls
				if (value == null) {
					continue;
				}
				
				// The flag puts "&" only between pairs that are emitted, so skipped nulls leave no
				// stray separators: {a="x y", b=null} becomes "a=x+y".
				if (!first) {
					form.append ("&");
				}
				else {
					first = false;
				}
				
				if (value instanceof Date) {
					// Dates are sent as ISO 8601 timestamps built from their epoch milliseconds;
					// all other values use toString.
					value = Iso8601.createTimestamp (((Date)value).getTime ());
				}
				
				form.append (URLEncoder.encode (name, "UTF-8"));
				form.append ("=");
				form.append (URLEncoder.encode (value.toString (), "UTF-8"));
			}
			
			return form.toString ();
		} 
		catch (UnsupportedEncodingException x) {
			throw new RuntimeException (x);
		}
	}
	
	private static String makeHttpDate () {
		// The pattern ends in a space and "GMT" is appended as text, giving an HTTP date.
		// Locale.US keeps the day and month names in English whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
		format.setTimeZone (TimeZone.getTimeZone ("GMT"));
		return format.format (new Date ()) + "GMT";
	}
	
}
