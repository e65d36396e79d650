/*
 * Adapter that builds one huibo_item row per entry up front, setting its title from index 0 of
 * that entry. getView returns these prebuilt rows and ignores convertView, and getHuiboArray hands
 * the same rows to callers. getCount reads huiboList's size, so the list must keep the size it had
 * at construction.
 */
package com.lorvavik.huibo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HuiboListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<View> huiboArray = new ArrayList<View>();
	private ArrayList<ArrayList<String>> huiboList;
	public HuiboListAdapter(Context context,
			ArrayList<ArrayList<String>> huiboList) {
		mInflater = LayoutInflater.from(context);
		this.huiboList = huiboList;
		for (int i = 0; i < huiboList.size(); i++) {
			View huibo = mInflater.inflate(R.layout.huibo_item, null);
			String tvName = huiboList.get(i).get(0);
			TextView tv = (TextView) huibo.findViewById(R.id.tv_title);
			tv.setText(tvName);
			huiboArray.add(huibo);
		}
	}
	@Override
	public int getCount() {
		return huiboList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	public ArrayList<View> getHuiboArray() {
		return huiboArray;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position must be below the number of rows built in the constructor.
		return huiboArray.get(position);
	}

}
