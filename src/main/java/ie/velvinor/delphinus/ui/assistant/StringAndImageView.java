/*
 * Lays out a horizontal row of an image view followed by a white text view, both wrapping their
 * content and centred vertically; callers set the picture and the text through the two getters.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A help overlay item: an optional picture beside a line of white help text.
 */
public class StringAndImageView extends LinearLayout {

    private final ImageView imageView;
    private final TextView textView;

    public StringAndImageView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        imageView = new ImageView(context);
        // Added before the text view, so the picture comes first in the row's horizontal order.
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }
}
