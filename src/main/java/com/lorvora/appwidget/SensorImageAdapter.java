/*
 * An adapter whose items are drawable resource ids added through addSensorRes and removed together
 * by cleanResList. getView builds a new 140 by 180 pixel, center-cropped ImageView for every call
 * and does not reuse convertView.
 */
package com.lorvora.appwidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/*
 * Adapter for sensor images
 */
public class SensorImageAdapter extends BaseAdapter {	
	private Context context;
	private ArrayList<Integer> sensorRes = new ArrayList<Integer>();


	public SensorImageAdapter(Context mContext) {
		context = mContext;
	}

	// items are resource id's of the image files
	public int getCount() {
		return sensorRes.size();
	}

	/**
	 * Items carry no object and all share id 0, so callers can tell them apart only by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {	
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new AbsListView.LayoutParams(140, 180));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);		
		imageView.setImageResource(sensorRes.get(position));
		return imageView;
	}
	
	public void addSensorRes(int resId) {
		sensorRes.add(resId);
	}
	
	public void cleanResList() {
		sensorRes.clear();
	}
}
