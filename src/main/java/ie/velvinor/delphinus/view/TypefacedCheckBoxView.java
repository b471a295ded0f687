/*
 * A CheckBox that reads a font file name from the TypefacedTextView styleable and loads it from
 * the app's assets. Nothing happens when no font is set.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import safetrx.R;

public class TypefacedCheckBoxView extends CheckBox {

	public TypefacedCheckBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The layout editor preview skips attribute reading and asset loading.
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TypefacedTextView);  

			String font = a.getString(0);
			
			a.recycle();       		
			
			if(font != null) {
				// A new Typeface is created from assets for each instance.
				Typeface tf = Typeface.createFromAsset(context.getAssets(), font);
				setTypeface(tf);
			}	
		}

	}

}
