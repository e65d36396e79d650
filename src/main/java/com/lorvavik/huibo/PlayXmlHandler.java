/*
 * SAX handler that reads a playlist document. The playlist element's duration attribute becomes
 * the total time, and each segment element adds a [src, duration] entry to the list returned by
 * getList. The list is created in the constructor, not in startDocument, so reusing one instance
 * for another parse appends to the previous segments.
 */
package com.lorvavik.huibo;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlayXmlHandler extends DefaultHandler{
	private ArrayList<ArrayList<String>> playList;
	private StringBuilder currentDataBuilder;
	/**
	 * Stays an empty string when no playlist element has been seen.
	 */
	private String playTime="";

	public PlayXmlHandler() {
		playList = new ArrayList<ArrayList<String>>();
	}
	
	public String getTime() {
		return this.playTime;
	}
	public ArrayList<ArrayList<String>> getList() {
		return playList;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		this.currentDataBuilder = new StringBuilder();
		System.out.println("---------------start");
	}
	@Override
	public void endDocument() throws SAXException {
		Log.v("Sax", "End");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// localName is compared, so the parser must report local names.
		if (localName.equals("playlist")) {
			playTime=attributes.getValue("duration");
		}
		if (localName.equals("segment")) {
			ArrayList<String> item = new ArrayList<String>();
			item.add(attributes.getValue("src"));
			item.add(attributes.getValue("duration"));
			playList.add(item);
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
	}
}
