// Stand-in for uk.ac.cam.cl.dtg.snowdon.LineGraphView (the snowdon graph library), which no registry here serves:
// a View that draws the data sets it is given as lines in their colours, with the axis labels at their positions.
package uk.ac.cam.cl.dtg.snowdon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LineGraphView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String[] xLabels = new String[0];
    private float[] xLabelPositions = new float[0];
    private String[] yLabels = new String[0];
    private float[] yLabelPositions = new float[0];
    /** data[set] = {x values, y values}. */
    private float[][][] data = new float[0][][];
    private float minX;
    private float maxX = 1f;
    private float minY;
    private float maxY = 1f;
    private int[] dataSetColours = new int[0];

    public LineGraphView(Context context) {
        this(context, null);
    }

    public LineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(10 * density);
    }

    /** Labels along the x axis, at the matching setXLabelPositions fractions of the width. */
    public void setXLabels(String[] labels) {
        this.xLabels = labels;
        invalidate();
    }

    public void setXLabelPositions(float[] positions) {
        this.xLabelPositions = positions;
        invalidate();
    }

    /** Labels along the y axis, at the matching setYLabelPositions fractions of the height (0 at the bottom). */
    public void setYLabels(String[] labels) {
        this.yLabels = labels;
        invalidate();
    }

    public void setYLabelPositions(float[] positions) {
        this.yLabelPositions = positions;
        invalidate();
    }

    /** data[set][0] holds a set's x values and data[set][1] its y values, drawn within the given ranges. */
    public void setData(float[][][] data, float minX, float maxX, float minY, float maxY) {
        this.data = data;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        invalidate();
    }

    /** The colour of each data set, in order. */
    public void setDataSetColours(int[] colours) {
        this.dataSetColours = colours;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = labelPaint.getTextSize();
        float left = getPaddingLeft() + labelWidth();
        float top = getPaddingTop() + textHeight / 2;
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - textHeight * 1.5f;
        if (right <= left || bottom <= top) {
            return;
        }
        float width = right - left;
        float height = bottom - top;

        for (int i = 0; i < yLabels.length && i < yLabelPositions.length; i++) {
            float y = bottom - yLabelPositions[i] * height;
            canvas.drawText(yLabels[i], getPaddingLeft(), y + textHeight / 3, labelPaint);
        }
        for (int i = 0; i < xLabels.length && i < xLabelPositions.length; i++) {
            float x = left + xLabelPositions[i] * width;
            canvas.drawText(xLabels[i], x, getHeight() - getPaddingBottom() - textHeight / 3, labelPaint);
        }

        for (int set = 0; set < data.length; set++) {
            float[] xs = data[set][0];
            float[] ys = data[set][1];
            linePaint.setColor(set < dataSetColours.length ? dataSetColours[set] : Color.WHITE);
            Path path = new Path();
            for (int i = 0; i < xs.length && i < ys.length; i++) {
                float x = left + fraction(xs[i], minX, maxX) * width;
                float y = bottom - fraction(ys[i], minY, maxY) * height;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, linePaint);
        }
    }

    /** Where value lies between min and max (0 to 1); the middle when the range is empty. */
    private static float fraction(float value, float min, float max) {
        return max > min ? (value - min) / (max - min) : 0.5f;
    }

    private float labelWidth() {
        float widest = 0;
        for (String label : yLabels) {
            widest = Math.max(widest, labelPaint.measureText(label));
        }
        return widest > 0 ? widest + labelPaint.getTextSize() / 2 : 0;
    }
}
