/*
 * An AppCompatEditText that reads a font file name from the TypefacedTextView styleable and loads
 * that Typeface from the app's assets. The default font stays when the attribute is absent.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import safetrx.R;

public class TypefacedEditTextView extends AppCompatEditText {

	public TypefacedEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Skipped in the layout editor preview, where the assets aren't loaded.
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TypefacedTextView);  

			String font = a.getString(0);
			
			a.recycle();       		
			
			if(font != null) {
				Typeface tf = Typeface.createFromAsset(context.getAssets(), font);
				setTypeface(tf);
			}	
		}

	}

}
