package com.selrorex.storage.s3;

import com.selrorex.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Dates, XML readers and the canonical strings that S3 requests are signed with.
 */
public class S3Utils {
	
	/**
	 * e.g. "Sat, 01 Mar 2008 14:05:09 GMT"
	 */
	public static String makeHttpDate() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date()) + "GMT";
	}
	
	/**
	 * Namespace aware, so handlers get local names.
	 */
	public static XMLReader createXMLReader() throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newSAXParser().getXMLReader();
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
	
	/**
	 * The string S3 signs for a request. headers maps each name, in any case, to a List of values.
	 * Example for a PUT:
	 *   PUT\n\nimage/jpeg\nSat, 01 Mar 2008 14:05:09 GMT\nx-amz-acl:public-read\n/bucket/alice/a.jpg
	 */
	public static String makeCanonicalString(String method, String resource, Map headers) {
		String md5 = "";
		String type = "";
		String date = "";
		SortedMap amz = new TreeMap();
		for(Iterator iter = headers.keySet().iterator(); iter.hasNext(); ) {
			String name = (String)iter.next();
			List values = (List)headers.get(name);
			String lower = name.toLowerCase();
			if(lower.equals("content-md5")) {
				md5 = (String)values.get(0);
			} else if(lower.equals("content-type")) {
				type = (String)values.get(0);
			} else if(lower.equals("date")) {
				date = (String)values.get(0);
			} else if(lower.startsWith("x-amz-")) {
				amz.put(lower, StringUtils.join(values.toArray(), ","));
			}
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(method).append("\n");
		buf.append(md5).append("\n");
		buf.append(type).append("\n");
		buf.append(date).append("\n");
		// amz headers sorted by lowercased name
		for(Iterator iter = amz.keySet().iterator(); iter.hasNext(); ) {
			String name = (String)iter.next();
			buf.append(name).append(":").append(amz.get(name)).append("\n");
		}
		// The query string is not signed, e.g. /bucket?prefix=alice/ signs as /bucket.
		int query = resource.indexOf('?');
		buf.append(query < 0 ? resource : resource.substring(0, query));
		return buf.toString();
	}
	
}
