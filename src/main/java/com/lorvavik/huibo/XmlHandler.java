/*
 * Collects one [label, list_src] pair per <m> element during a SAX parse, and getList returns the
 * result. startDocument allocates a new list, so each parse starts empty and getList returns null
 * before any parse. A missing attribute is stored as null. Character data is buffered but never
 * read.
 */
package com.lorvavik.huibo;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {
	// 用于缓存解析到的节点数据
	private StringBuilder currentDataBuilder;
	// 每个 <m> 节点的 label 和 list_src
	private ArrayList<ArrayList<String>> huiboList;
	public ArrayList<ArrayList<String>> getList(){
		return huiboList;
	}
	@Override
	public void startDocument() throws SAXException {
		
		super.startDocument();
		currentDataBuilder = new StringBuilder();
		huiboList = new ArrayList<ArrayList<String>>();
	}
	
	@Override
	public void endDocument() throws SAXException {
		Log.v("Sax", "End");
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
	                         Attributes attrs) throws SAXException {
		// Matches on localName, not qName.
		if (localName.equals("m")) {
			ArrayList<String> huiboItem = new ArrayList<String>();
			huiboItem.add(attrs.getValue("label"));
			huiboItem.add(attrs.getValue("list_src"));
			huiboList.add(huiboItem);
		}
		// Clearing at each start tag keeps the buffer to text after the latest opening tag.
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
