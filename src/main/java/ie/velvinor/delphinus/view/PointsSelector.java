/*
 * Draws a horizontal strip split into two or three sections, with a draggable selector over it and
 * a grey box below showing the label of the section under the selector. Touches inside the strip
 * move the selector, clamped to the strip. The section is chosen from the selector's centre, and
 * on lift or cancel the selector snaps to the start of that section and the section's icon is
 * drawn. onSizeChanged must run before onDraw or a touch, because it builds the box, the text
 * point and the section bounds they read. setWaypoints or setSelectorSize choose the two- or
 * three-section strip, and when editable each touch broadcasts the chosen section locally.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.domain.SelectedPoint;

import java.util.ArrayList;
import java.util.List;

import safetrx.R;

public class PointsSelector extends View {

	/**
	 * Section i shows label i, so a list passed to setWaypoints needs an entry for every section a
	 * touch can reach.
	 */
	List<String> waypointLabels = new ArrayList<String>();
	String textToShow = new String();

	/**
	 * Read as index 0 of the PointsSelector styleable in the constructor; when true, every touch
	 * sends a broadcast.
	 */
	boolean isEditable;
	int endOfFirstSection;
	int endOfEndSecondSection;
	private static int TOP_PADDING_FOR_POINT_SELECTOR_TEXT = 15;
	private static int TEXT_MARGIN_LEFT = 20;
	private static int TEXT_MARGIN_TOP_BOTTOM = 30;

	int centreX;
	int currentX;
	private MotionEvent lastEvent;
	/**
	 * Starts false, so onDraw skips the selection bitmap, which stays null until setWaypoints or
	 * setSelectorSize runs.
	 */
	boolean showSection;
	int selectorXPosition;
	Resources resources;
	Bitmap selector, background, firstSection, secondSection, thirdSection,
			selection;
	int backgroundWidthSeperator, backgroundIconSpacer,
			firstSectionIconPosition, secondSectionIconPosition,
			thirdSectionIconPosition, selectedYPosition, selectedXPosition;
	Paint rectanglePaint, textPaint;
	Rect rectangleRect;
	Point backgroundPoint, textPoint;

	public PointsSelector(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.PointsSelector, 0, 0);

		isEditable = typedArray.getBoolean(0, false);
		typedArray.recycle();

		waypointLabels.add("start\npoint");
		waypointLabels.add("end\npoint");
		waypointLabels.add("way\npoint");

		resources = context.getResources();
		selector = BitmapFactory.decodeResource(this.resources,
				R.drawable.review_selector_bg);
		background = BitmapFactory.decodeResource(this.resources,
				R.drawable.review_all_points_bg);

		firstSection = BitmapFactory.decodeResource(this.resources,
				R.drawable.review_start_on);
		secondSection = BitmapFactory.decodeResource(this.resources,
				R.drawable.review_way_on);
		thirdSection = BitmapFactory.decodeResource(this.resources,
				R.drawable.review_end_on);

		// width of one section of the background
		backgroundWidthSeperator = (background.getWidth()) / 3;
		// the icon of a section is centred within that section
		// (therefore / by 2)
		backgroundIconSpacer = backgroundWidthSeperator / 2;

		rectanglePaint = new Paint();
		rectanglePaint.setARGB(255, 192, 192, 192);
		textPaint = new Paint();
		textPaint.setARGB(255, 0, 0, 0);

		int textSize = 16;

		textPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources()
						.getDisplayMetrics()));

		textPaint.setAntiAlias(true);

		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
		textPaint.setTypeface(tf);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Height is the selector, plus five text descents for the label lines, plus margins above
		// and below; this is the same span onSizeChanged gives the grey box. A selector of 80 px,
		// a descent of 4 px and margins of 30 px give 160 px. The width is taken from the spec
		// whatever its mode.
		int height = (int) (selector.getHeight() + (5 * textPaint.descent()))
				+ (TEXT_MARGIN_TOP_BOTTOM * 2);
		int size = View.MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(size, height);
	}

	public void setWaypoints(List<String> points) {
		
		waypointLabels = points;
		textToShow = waypointLabels.get(0);

		selection = firstSection;
		showSection = true;

		// Fewer than three labels selects the two-section strip, so its width is split in halves
		// rather than thirds.
		if (waypointLabels.size() < 3) {
			background = BitmapFactory.decodeResource(this.resources,
					R.drawable.review_points_bg);
			backgroundWidthSeperator = background.getWidth() / 2;
		} else {
			background = BitmapFactory.decodeResource(this.resources,
					R.drawable.review_all_points_bg);
			backgroundWidthSeperator = background.getWidth() / 3;

		}
		backgroundIconSpacer = backgroundWidthSeperator / 2;
		resizeBackground();
		invalidate();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// on size changed works like onCreate when initially created
		// (it gets called even when nothing resized)
		// ..so we should be able to just reset the x,y values in here..

		centreX = w / 2;

		resizeBackground();

		// Starts the selector at the strip's left edge, over the first section.
		selectorXPosition = backgroundPoint.x;

		rectangleRect = new Rect(0, backgroundPoint.y + selector.getHeight(),
				w, backgroundPoint.y + selector.getHeight()
						+ (int) (textPaint.descent() * 5)
						+ (TEXT_MARGIN_TOP_BOTTOM * 2));

		textPoint = new Point();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void resizeBackground() {

		// the background may get smaller as well as larger here,
		// e.g. when the number of points changes.

		// resize background..
		backgroundPoint = new Point(centreX - background.getWidth() / 2, 0);

		// Worked example: with centreX 540 and a 300 px strip, x is 390, the sections end at 490
		// and 590, and the icons centre at 440, 540 and 640. In the two-section strip the second
		// bound falls on the right edge.
		endOfFirstSection = backgroundPoint.x + backgroundWidthSeperator;
		endOfEndSecondSection = backgroundPoint.x + (backgroundWidthSeperator * 2);

		firstSectionIconPosition = backgroundPoint.x + backgroundIconSpacer;
		secondSectionIconPosition = endOfFirstSection + backgroundIconSpacer;
		thirdSectionIconPosition = endOfEndSecondSection
				+ backgroundIconSpacer;

		// Centres the section icon vertically in the strip; every icon is placed using the first
		// icon's height.
		selectedYPosition = backgroundPoint.y + (background.getHeight() / 2)
				- (firstSection.getHeight() / 2);
		selectedXPosition = firstSectionIconPosition
				- (firstSection.getWidth() / 2);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(background, backgroundPoint.x, backgroundPoint.y, null);
		canvas.drawBitmap(selector, selectorXPosition, backgroundPoint.y, null);

		canvas.drawRect(rectangleRect, rectanglePaint);

		textPoint.x = rectangleRect.left + TEXT_MARGIN_LEFT;
		textPoint.y = rectangleRect.top + TEXT_MARGIN_TOP_BOTTOM
				+ TOP_PADDING_FOR_POINT_SELECTOR_TEXT;

		// Each "\n"-separated part of the label is drawn on its own line.
		String[] result = textToShow.split("\n");
		for (String s : result) {

			canvas.drawText(s, textPoint.x, textPoint.y, textPaint);
			// The descent is truncated before multiplying, so a 4.3 px descent steps 20 px per
			// line.
			textPoint.y += (int) textPaint.descent() * 5;
		}

		if (showSection) {
			canvas.drawBitmap(selection, selectedXPosition, selectedYPosition,
					null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int section = 0;
		this.lastEvent = event;
		float x = event.getX();
		float y = event.getY();
		float selectorCentre;

		// has the user clicked inside of our points selector?
		if (!(y < backgroundPoint.y)
				&& !(event.getY() > (backgroundPoint.y + (background
						.getHeight())))
				&& !(x < backgroundPoint.x)
				&& !(x > (backgroundPoint.x + background.getWidth()))) {

			// The touch is inside the strip, edges included: the section icon is hidden while
			// dragging, and the selector is placed so its centre follows the finger while staying
			// wholly inside the strip.
			showSection = false;

			// With the strip at 390, 300 px wide, and a 100 px selector, a touch at 420 clamps to
			// 390 and one at 660 clamps to 590. A touch at 500 gives 450, with its centre at 500,
			// in the second section.
			if (x - (selector.getWidth() / 2) <= backgroundPoint.x) {
				x = backgroundPoint.x;

			} else {
				// if it goes to far to the right we wrap it back in..
				if (x + (selector.getWidth() / 2) >= backgroundPoint.x
						+ background.getWidth()) {

					// get the furthest right possible point
					x = backgroundPoint.x + background.getWidth();

					// keep the whole selector icon inside the background
					int difference = selector.getWidth();

					x = x - difference;
				} else {

					x = x - (selector.getWidth() / 2);
				}
			}

			selectorXPosition = (int) x;
			// get the centre cursor point
			// to know which section it is in
			selectorCentre = x + (selector.getWidth() / 2);
		} else {
			// Touches outside the strip leave the selector in place, but the section is still
			// recomputed, the label updated and, if editable, a broadcast sent.
			selectorCentre = selectorXPosition + (selector.getWidth() / 2);
		}

		// Within the strip the clamping keeps the centre left of the right edge, so in the
		// two-section strip a touch inside never reaches the third branch, which reads label 2.
		if (selectorCentre < endOfFirstSection) {
			section = 0;
			textToShow = waypointLabels.get(0);

		} else if (selectorCentre >= endOfFirstSection
				&& selectorCentre < endOfEndSecondSection) {
			section = 1;
			textToShow = waypointLabels.get(1);

		} else if (selectorCentre >= endOfEndSecondSection) {
			section = 2;
			textToShow = waypointLabels.get(2);

		}

		if (isEditable) {
			// Sends the label count and section index on every event, moves included, not only on
			// lift.
			sendEditableSectionBroadcast(new SelectedPoint(
					waypointLabels.size(), section));
		}

		// On lift or cancel the selector jumps to its section's left bound and that section's icon
		// is shown.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			

			if (selectorCentre < endOfFirstSection) {
				selectorXPosition = backgroundPoint.x;
				showSection = true;
				selectedXPosition = firstSectionIconPosition
						- (firstSection.getWidth() / 2);
				selection = firstSection;
			} else if (selectorCentre >= endOfFirstSection
					&& selectorCentre < endOfEndSecondSection) {
				selectorXPosition = endOfFirstSection;
				showSection = true;
				selectedXPosition = secondSectionIconPosition
						- (secondSection.getWidth() / 2);
				// With two points the second section is the last point, so it shows the third
				// section's bitmap.
				if (waypointLabels.size() > 2) {
					selection = secondSection;
				} else {
					// if there's only 2 points it must be the last one
					selection = thirdSection;
				}
			} else if (selectorCentre >= endOfEndSecondSection) {
				selectorXPosition = endOfEndSecondSection;
				showSection = true;
				selectedXPosition = thirdSectionIconPosition
						- (thirdSection.getWidth() / 2);
				selection = thirdSection;
			}

		}

		invalidate();

		return true;
	}

	private void sendEditableSectionBroadcast(SelectedPoint selectedPoint) {
		// Delivered within this app through LocalBroadcastManager; receivers match this action and
		// read the SelectedPoint from the "pointSelection" extra.
		Intent intent = new Intent("tripPointEditable");
		intent.putExtra("pointSelection", selectedPoint);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	/**
	 * Sets up the strip the same way as setWaypoints, but leaves the labels and the shown text
	 * unchanged.
	 */
	public void setSelectorSize(int size) {

		selection = firstSection;
		showSection = true;

		if (size < 3) {
			background = BitmapFactory.decodeResource(this.resources,
					R.drawable.review_points_bg);
			backgroundWidthSeperator = background.getWidth() / 2;
		} else {
			background = BitmapFactory.decodeResource(this.resources,
					R.drawable.review_all_points_bg);
			backgroundWidthSeperator = background.getWidth() / 3;

		}
		backgroundIconSpacer = backgroundWidthSeperator / 2;

		resizeBackground();

		invalidate();
	}

	/**
	 * Returns the latest event passed to onTouchEvent, or null before any touch.
	 */
	public MotionEvent getLastEvent() {
		return this.lastEvent;
	}

}
