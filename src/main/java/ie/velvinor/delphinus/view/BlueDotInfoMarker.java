/*
 * Fills an inflated layout with a ping's elapsed time, heading and speed, then renders that view
 * into a marker bitmap through an IconGenerator with a custom background. Elapsed time is measured
 * from a base timestamp that callers set through setBase before calling toBitmap. Each call
 * overwrites the same text views, so one instance can render successive pings.
 */
package ie.velvinor.delphinus.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.maps.android.ui.IconGenerator;

import java.util.Date;

import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;

import safetrx.R;

/**
 * Renders the elapsed time, heading and speed of a ping as a map marker icon.
 */
public class BlueDotInfoMarker extends RelativeLayout {
	
	private Activity activity;
	private TextView timeTV;
	private TextView headingTV;
	private TextView speedTV;
	/**
	 * Start time, in the same milliseconds as Date.getTime, that elapsed times are measured from;
	 * it is 0 until setBase is called.
	 */
	private long base;
	private IconGenerator iconGenerator;
	
	public BlueDotInfoMarker(Activity activity, Context context) {
		super(context);
		init(activity, context);
	}

	public BlueDotInfoMarker(Activity activity, Context context, AttributeSet attrs) {
		super(context, attrs);
		init(activity, context);
	}

	public BlueDotInfoMarker(Activity activity, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(activity, context);
	}
	
	private void init(Activity activity, Context context) {
		this.activity = activity;
	    LayoutInflater inflater = LayoutInflater.from(context);
	    // Attaching the inflated layout to this view makes this view the root that the icon
	    // generator later renders.
	    inflater.inflate(R.layout.blue_info_marker, this, true);
		
	    timeTV = (TextView) findViewById(R.id.dataFieldValue3);
	    headingTV = (TextView) findViewById(R.id.heading);
	    speedTV = (TextView) findViewById(R.id.dataFieldValue4);

	    iconGenerator = new IconGenerator(context);
	    iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.blue_dot_info_mask));
	}
	
	public Bitmap toBitmap(SinglePing ping) {
		Date pingTime = DateTimeFormatter.parse(ping.getDateTime());
		long timeElapsedInMs = pingTime.getTime() - base;
		// Falls back to the ping time when the date-time precedes the base: with base 10,000, a
		// date-time of 8,000 gives -2,000, so a ping time of 13,000 gives 3,000 ms instead.
		if (timeElapsedInMs < 0) {
			//Get from Ping Time
			pingTime = DateTimeFormatter.parse(ping.getPingTime());
			timeElapsedInMs = pingTime.getTime() - base;
		}
		
		MapHelper mapHelper = new MapHelper(activity);
		timeTV.setText(MapHelper.elapsedTimeMsToHHMMSS(timeElapsedInMs));
		headingTV.setText(MapHelper.printHeading(ping.getHeading()));
		speedTV.setText(mapHelper.printSpeed(ping.getSpeed()));
		
		iconGenerator.setContentView(this);
	    return iconGenerator.makeIcon();
	}

	public void setBase(long base) {
		this.base = base;
	}

}
