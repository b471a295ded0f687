/*
 * A Button that takes an optional font name from its TypefacedButton layout attribute and applies
 * the matching Typeface from the application. With no attribute set, the default typeface stays.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ie.velvinor.delphinus.DelphinusApplication;

import safetrx.R;

public class TypefacedButton extends Button {

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TypefacedButton);

		// Index 0 is the first attribute of the styleable; a null result means the layout didn't
		// set a font.
		String font = a.getString(0);
		a.recycle();       		
		
		if(font != null) {
			// The typeface comes from the application object, not straight from assets.
			Typeface tf = DelphinusApplication.getInstance(context).getTypeface(font);
			setTypeface(tf);
		}
	}

}
