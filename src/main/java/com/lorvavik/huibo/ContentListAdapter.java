/*
 * Adapter for a program list that inflates one content_item row per entry at construction, taking
 * the title from index 0 and the time from index 1 of each entry, and can mark one row as playing.
 * Rows are built only once, and getCount reads contentList's size while getView indexes the
 * prebuilt rows, so the list must keep its construction-time size.
 */
package com.lorvavik.huibo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ContentListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<View> contentArray = new ArrayList<View>();
	private ArrayList<ArrayList<String>> contentList;
	private Boolean p_cur;
	private int p_index;

	public ContentListAdapter(Context context,
			ArrayList<ArrayList<String>> contentList, Boolean p_cur, int p_index) {
		mInflater = LayoutInflater.from(context);
		this.contentList = contentList;
		this.p_cur = p_cur;
		this.p_index = p_index;
		for (int i = 0; i < contentList.size(); i++) {
			View content = mInflater.inflate(R.layout.content_item, null);
			String contentName = contentList.get(i).get(0);
			String contentTime = contentList.get(i).get(1);
			TextView contentTitle = (TextView) content
					.findViewById(R.id.content_title);
			contentTitle.setText(contentName);
			TextView contentTip = (TextView) content
					.findViewById(R.id.content_time);
			contentTip.setText(contentTime);
			contentArray.add(content);
		}
		// When p_cur is true, p_index must be a valid row index; the playing icon and label of
		// that row are made visible.
		if (p_cur) {
			contentArray.get(p_index).findViewById(R.id.playing_ico)
					.setVisibility(View.VISIBLE);
			contentArray.get(p_index).findViewById(R.id.playing_str)
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exposes the prebuilt rows so callers can change a row's views directly.
	 */
	public ArrayList<View> getContentArray() {
		return contentArray;
	}

	@Override
	public int getCount() {
		return contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each position always gets the view built for it in the
		// constructor.
		return contentArray.get(position);
	}

}
