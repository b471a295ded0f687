/*
 * A RelativeLayout that fills itself with the weather layout whichever constructor builds it, so
 * it works from code and from XML. show makes it visible.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import safetrx.R;

public class ZeeWeerWeatherLayout extends RelativeLayout{

	public ZeeWeerWeatherLayout(Context context) {
		super(context);
		init();
	}

	public ZeeWeerWeatherLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZeeWeerWeatherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * attachToRoot true adds the inflated children directly into this view rather than returning a
	 * separate tree to attach.
	 */
	private void init() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.weather, this, true);
	}
	
	public void show() {
		setVisibility(VISIBLE);		
	}
}
