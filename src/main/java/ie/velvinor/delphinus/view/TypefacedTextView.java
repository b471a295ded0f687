/*
 * The TextView used across these views to apply a custom font named by the TypefacedTextView
 * layout attribute. SignalStrengthTypedTextView extends it. The font is resolved through the
 * application object, not loaded from assets on each use.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;

import safetrx.R;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Outside the layout editor only; the preview keeps the default typeface.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);

            // Read before recycle, since the TypedArray can't be used afterwards.
            String font = a.getString(0);
            a.recycle();

            if (font != null) {
                Typeface tf = DelphinusApplication.getInstance(context).getTypeface(font);
                setTypeface(tf);
            }
        }

    }

}
