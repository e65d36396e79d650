/*
 * Collects values from an XML reply into a flat string map as SAX walks it. Attributes are read
 * when version, loadpic and ad elements open, and element text when version, url, loadpic and ad
 * close. The text stored on close is whatever arrived since the most recent opening tag, and a
 * repeated element overwrites the earlier value.
 */
package com.ralteza.initauth;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthHandler extends DefaultHandler {

	private HashMap<String, String> authInfo = new HashMap<String, String>();
	private StringBuilder currentDataBuilder;
	/**
	 * Returns the live map rather than a copy, so the caller holds the parse result directly.
	 */
	public HashMap<String, String> getInfo() {
		return this.authInfo;	
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// SAX calls startDocument before any element, so the builder exists before startElement
		// first clears it.
		currentDataBuilder =new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		if (localName.equals("version")) {
			authInfo.put("packageName", attrs.getValue("pn"));
			authInfo.put("appTip", attrs.getValue("tip"));
			
		}
		if (localName.equals("loadpic")) {
			// push is optional; without it imgVer stays absent and InitAuth starts no image
			// download.
			if (attrs.getValue("push")!=null) {
				authInfo.put("imgVer", attrs.getValue("push"));
			}
		}

		if (localName.equals("ad")) {
			authInfo.put("adPic", attrs.getValue("pic"));


			authInfo.put("adLink", attrs.getValue("link"));
		}
	
		currentDataBuilder.delete(0, currentDataBuilder.length());
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		currentDataBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String currentData = currentDataBuilder.toString();
		if (localName.equals("loadpic")) {
			
			authInfo.put("loadpic", currentData);
		}

		if (localName.equals("ad")) {
			authInfo.put("ad", currentData);
		}
		
		if (localName.equals("version")) {
			authInfo.put("appVer", currentData);
		}
		if (localName.equals("url")) {
			authInfo.put("appUrl", currentData);
		}
	}
}
