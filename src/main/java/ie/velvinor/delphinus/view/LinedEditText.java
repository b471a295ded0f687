/*
 * An EditText that draws a grey rule under each line of text and adjusts the IME options so the
 * keyboard offers the Done action.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class LinedEditText extends EditText {
	
	private Rect mRect;
    private Paint mPaint;
    
    // Force the DONE action and keep the enter action on a multi-line field
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // imeActions holds only the action bits, so XOR-ing them back out below zeroes the action
        // and leaves the other flags intact before DONE is set.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            // set the DONE action
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
        	// With this flag cleared, the enter key performs the editor action instead of being
        	// left without one.
        	outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return conn;
    }

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(255, 140, 140, 140));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Each rule sits one pixel below the baseline returned by getLineBounds; the shared Rect
        // and Paint avoid allocating objects during drawing.
        int count = getLineCount();
        Rect r = mRect;
        Paint paint = mPaint;

        for (int i = 0; i < count; i++) {

            int baseline = getLineBounds(i, r);

            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }

        // Calling super last paints the text over the rules.
        super.onDraw(canvas);
    }
}
