/*
 * SAX handler that collects a schedule document into plain lists. Each huibo element becomes a
 * [title, time, src] entry, and each date element becomes a map of name, val and a computed
 * weekday. It also keeps the datelist cur attribute and the text of date_base_url and
 * play_base_url, which callers read through the getters after the parse. contentList and the text
 * buffer are reset in startDocument, but dateList and firstDate are set only in the constructor,
 * so a second parse with the same instance appends to the earlier dates.
 */
package com.lorvavik.huibo;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentXmlHandler extends DefaultHandler {
	private ArrayList<ArrayList<String>> contentList;
	private StringBuilder currentDataBuilder;
	private ArrayList<HashMap<String, String>> dateList;
	private String curDate;
	private String dateUrl;
	private String playUrl;
	/**
	 * Name of the first date element seen; an empty string means none yet, and getWeek compares
	 * each date's month with it to pick the year.
	 */
	private String firstDate = "";

	public ContentXmlHandler() {
		dateList = new ArrayList<HashMap<String, String>>();
	}

	public ArrayList<ArrayList<String>> getList() {
		return contentList;
	}

	public ArrayList<HashMap<String, String>> getDate() {
		return dateList;
	}

	public String getCurDate() {
		return this.curDate;
	}

	public String getDateUrl() {
		return this.dateUrl;
	}

	public String getPlayUrl() {
		return this.playUrl;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		this.currentDataBuilder = new StringBuilder();
		this.contentList = new ArrayList<ArrayList<String>>();
	}

	@Override
	public void endDocument() throws SAXException {
		Log.v("Sax", "End");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Matching on localName needs a parser that reports local names, as namespace-aware SAX
		// parsers do; with namespaces off it may be empty.
		if (localName.equals("huibo")) {
			ArrayList<String> item = new ArrayList<String>();
			item.add(attributes.getValue("title"));
			item.add(attributes.getValue("time"));
			item.add(attributes.getValue("src"));
			contentList.add(item);
		}

		if (localName.equals("date")) {
			HashMap<String, String> dateItem = new HashMap<String, String>();
			if (firstDate.equals("")) {
				firstDate = attributes.getValue("name");
			}
			dateItem.put("name", attributes.getValue("name"));
			dateItem.put("val", attributes.getValue("val"));
			// firstDate is already set by this point, so the first date is compared against itself
			// and lands in the current year.
			dateItem.put("week", getWeek(attributes.getValue("name")));
			dateList.add(dateItem);
		}

		if (localName.equals("datelist")) {
			curDate = attributes.getValue("cur");
		}
		// Clears the collected text at every start tag, so at an end tag the buffer holds only the
		// text since the last start tag, which for the url leaf elements is their own content.
		currentDataBuilder.delete(0, currentDataBuilder.length());
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// characters may be called several times for one run of text, so chunks are appended
		// rather than assigned.
		currentDataBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String tempString = currentDataBuilder.toString();
		if (localName.equals("date_base_url")) {
			this.dateUrl = tempString;
		}
		if (localName.equals("play_base_url")) {
			this.playUrl = tempString;
		}
	}

	/**
	 * Expects names of the form month月day日; for example "12月30日" gives month 12 and day 30. If
	 * firstDate is "1月2日", then 12 > 1, so the date is placed in the previous year before its
	 * weekday is taken.
	 */
	private String getWeek(String date) {
		System.out.println(date.substring(0, 1)
				+ "---------------weektest-----------"
				+ date.substring(2, 4));
		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
		Calendar cal = Calendar.getInstance();
		System.out.println("bob--date" + date);
		String[] yue = date.split("月");
		int yue_i = Integer.valueOf(yue[0]).intValue();
		String[] ri = yue[1].split("日");
		int ri_i = Integer.valueOf(ri[0]).intValue();
		System.out.println("bob--yue_i" + yue_i);
		System.out.println("bob--ri_i" + ri_i);
		// a date in a later month than the first (newest) date belongs to last year
		if (yue_i > Integer.parseInt(firstDate.split("月")[0])) {
			// Calendar months are zero-based, hence yue_i - 1.
			ca.set(cal.get(Calendar.YEAR) - 1, yue_i - 1, ri_i);
		} else {
			ca.set(cal.get(Calendar.YEAR), yue_i - 1, ri_i);
		}

		switch (ca.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			return "星期日";
		case Calendar.MONDAY:
			return "星期一";
		case Calendar.TUESDAY:
			return "星期二";
		case Calendar.WEDNESDAY:
			return "星期三";
		case Calendar.THURSDAY:
			return "星期四";
		case Calendar.FRIDAY:
			return "星期五";
		case Calendar.SATURDAY:
			return "星期六";
		}
		return null;
	}

}
