/*
 * SAX handler for an S3 bucket listing. Each Contents element becomes an Item, and the text of
 * Key, ETag, Size and LastModified is gathered in a buffer and applied when the element closes. It
 * also records IsTruncated and the last Key seen, which the caller passes as the marker for the
 * next page.
 */
package com.selrorex.storage.s3;

import com.selrorex.storage.Item;
import com.selrorex.util.Iso8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class BucketHandler extends DefaultHandler {
		
	private List items = new ArrayList();
	private String lastKey;
	private boolean isTruncated;
	
	public List getItems() {
		return items;
	}
	
	public boolean isTruncated() {
		return isTruncated;
	}
	
	public String getLastKey() {
		return lastKey;
	}
	
	//--- parser state:
	private Item current = null;
	private StringBuffer buffer = null;

	public BucketHandler() {
		super();
	}
    	
    public void startDocument() {
    }
    
    public void endDocument() {
    }
    
    /**
     * Only the listed elements start a buffer; text anywhere else is dropped by characters because
     * buffer is null.
     */
    public void startElement(String uri, String name, String qName, Attributes attrs) {
    	if(name.equals("Contents")) {
    		current = new Item();
    	} else if(name.equals("Key")) {
    		buffer = new StringBuffer();
    	} else if(name.equals("ETag")) {
    		buffer = new StringBuffer();
    	} else if(name.equals("LastModified")) {
    		buffer = new StringBuffer();
    	} else if(name.equals("Size")) {
    		buffer = new StringBuffer();
    	} else if(name.equals("IsTruncated")) {
    		buffer = new StringBuffer();
    	}
    }

    public void endElement(String uri, String name, String qName) {
    	if(name.equals("Contents")) {
    		items.add(current);
    		current = null;
    	} else if(name.equals("Key")) {
    		lastKey = buffer.toString();
    		// setPath parses the key, so a key outside the naming pattern makes it throw.
    		current.setPath(lastKey);
    		buffer = null;
    	} else if(name.equals("ETag")) {
    		// Strips the double quotes around the ETag text.
    		current.setHash(buffer.toString().replaceAll("\"", ""));
    		buffer = null;
    	} else if(name.equals("Size")) {
    		current.setSize(Long.parseLong(buffer.toString()));
    		buffer = null;
    	} else if(name.equals("LastModified")) {
    		try {
    			current.setDate(Iso8601.parse(buffer.toString()));
    			buffer = null;
    		} catch (ParseException e) {
    			throw new RuntimeException(e);
    		}
    	} else if(name.equals("IsTruncated")) {
    		// Any text that starts with true after lowercasing, such as TRUE, counts as truncated.
    		isTruncated = buffer.toString().toLowerCase().startsWith("true");
    		buffer = null;
    	}
    }
    
    /**
     * SAX may deliver an element's text in several chunks, so each chunk is appended.
     */
    public void characters(char[] ch, int start, int length) {
    	if(buffer != null) {
    		buffer.append(ch, start, length);
    	}
    }
}
