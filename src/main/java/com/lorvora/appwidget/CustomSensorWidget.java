/*
 * A LinearLayout that inflates custom_sensor_choice into itself and shows one sensor's image,
 * value, unit, name, time and title, while also carrying settings for that sensor through plain
 * setters and getters. setValues fills the child views and keeps only value, sensorId and unit for
 * the getters. The other fields change only through their own setters, so getName returns null
 * until setName is called, even after setValues was given a name.
 */
package com.lorvora.appwidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AnalogClock;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomSensorWidget extends LinearLayout {
	private ImageButton image;
	private TextView tvValue;
	private TextView tvUnit;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvTitle;
	private AnalogClock clock;
	private String io;
	private String sensorId;
	private String unit;
	private String name;
	private int fixed;
	private boolean isNegated;
	private int id;
	private String imgPath;
	private Drawable drawable;
	private String value;

	public CustomSensorWidget(Context context) {
		super(context);
		// attachToRoot is true, so the layout's views become children of this widget, which the
		// findViewById lookups in setValues and setClockEnabled depend on.
		LayoutInflater.from(context).inflate(R.layout.custom_sensor_choice, this, true);
	}
	
	public void setValues(Drawable drawable, String value, String unit, String name, String time, String title, String sensorId) {
		// Each call looks the child views up again, so setValues can be called repeatedly to
		// redraw the same widget.
		image = (ImageButton) findViewById(R.id.custom_widget_image);
		image.setBackgroundDrawable(drawable);

		tvValue = (TextView) findViewById(R.id.custom_widget_value_tv);
		tvValue.setText(value);
		this.value = value;
		
		tvUnit = (TextView) findViewById(R.id.custom_widget_unit_tv);
		tvUnit.setText(unit);

		tvName = (TextView) findViewById(R.id.custom_widget_name_tv);
		tvName.setText(name);
		
		tvTime = (TextView) findViewById(R.id.custom_widget_time_tv);
		tvTime.setText(time);

		tvTitle = (TextView) findViewById(R.id.custom_widget_tv);
		tvTitle.setText(title);
		this.sensorId = sensorId;
		this.unit = unit;
	}
	
	public void setClockEnabled() {
		// The clock view is looked up only here; until this is called it keeps the visibility the
		// layout gives it.
		clock = (AnalogClock) findViewById(R.id.custom_widget_clock);
		clock.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Overrides View's setId and getId, keeping the number in this class's own field without
	 * calling the superclass.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}	
	public void setIO(String io) {
		this.io = io;
	}
	
	public String getIO() {
		return this.io;
	}
	
	public String getSensorId() {
		return this.sensorId;
	}
	
	public String getUnit() {
		return this.unit;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setFixed(int fixed) {
		this.fixed = fixed;
	}
	
	public int getFixed() {
		return this.fixed;
	}
	
	public void setNegated(boolean isNegated) {
		this.isNegated = isNegated;
	}
	
	public boolean getNegated() {
		return this.isNegated;
	}
	
	public void setDrawable(Drawable d) {
		this.drawable = d;
	}
	
	public 	Drawable getDrawable() {
		return this.drawable;
	}
	
	public void setImgPath(String path) {
		imgPath = path;
	}
	
	public 	String getImgPath() {
		return imgPath;
	}
	
	public String getValue() {
		return value;
	}
}
