/*
 * Places a fading help overlay inside a given ViewGroup, next to an anchor view. The overlay is
 * either a bitmap image or a text view with an optional image. A Section holds the anchor, the
 * target layout and an anchor-point code. Its show method chooses the branch by whether a bitmap
 * was supplied, may scroll a ScrollView to bring the anchor into view, turns screen coordinates
 * into margins within the layout, adds the view, fades it in and then hides the soft keyboard. The
 * hide method fades out and removes whichever views show created, so the context must be an
 * Activity and show must run before hide has anything to remove.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import safetrx.R;

public class Section {
	private static final String LOG_TAG = "Section";
	private View anchor;
	/**
	 * Anchor-point code that picks one case of the placement switch in show and
	 * showStringBasedHelp.
	 */
	private int anchorPoint;
	private BitmapDrawable bitmap;
	private Context context;
	private String helpText = "";
	private Drawable stringDrawable;
	private StringAndImageView helpTextView;
	private ImageView helpImage;
	private ViewGroup layout;
	
	/**
	 * Anchor-point codes for the placement switch. The fourteen values cover 0 to 13 once each,
	 * with 9 declared out of order. A code outside them keeps only the default left margin.
	 */
	public static final int ANCHOR_LEFT_TOP = 0;
	public static final int ANCHOR_LEFT_MIDDLE = 1;
	public static final int ANCHOR_LEFT_BOTTOM = 2;
	public static final int ANCHOR_BOTTOM_RIGHT = 3;
	public static final int NON_SCROLLING_ANCHOR_BOTTOM_RIGHT = 4;
	public static final int ANCHOR_TOP_RIGHT = 5;
	public static final int ANCHOR_BOTTOM_MIDDLE = 6;
	public static final int NON_SCROLLING_ANCHOR_BOTTOM_LEFT = 7;
	public static final int ANCHOR_RIGHT_ADJUSTED = 8;
	public static final int ANCHOR_LEFT_ADJUSTED = 10;
	public static final int ANCHOR_RIGHT_MIDDLE = 11;
	public static final int ANCHOR_BOTTOM_LEFT = 12;
	public static final int ANCHOR_TOP_MIDDLE = 9;
	public static final int ANCHOR_RIGHT_TOP = 13;
	/**
	 * Used only when the anchor is null. The value is handed directly to addRule as a
	 * RelativeLayout rule verb rather than going through the anchor-point switch.
	 */
	private int defaultNullAnchorPosition = ANCHOR_RIGHT_TOP;
	
	/**
	 * Image variant. A non-null bitmap makes show place an ImageView sized to the bitmap's pixel
	 * dimensions, and helpText stays empty.
	 */
	public Section(View anchorView, Context context, ViewGroup layout, int anchorPositionPoint, BitmapDrawable bitmapDrawable){
		this.anchor = anchorView;
		this.bitmap = bitmapDrawable;
		this.context = context;
		this.layout = layout;
		this.anchorPoint = anchorPositionPoint;
	}

	/**
	 * Text-only variant. The bitmap stays null, so show builds a StringAndImageView whose image
	 * part gets a null drawable.
	 */
	public Section(View anchor,
			Context context,
			ViewGroup layout, 
			int anchorPositionPoint,
			String helpText) {
		this.anchor = anchor;
		this.helpText = helpText;
		this.context = context;
		this.layout = layout;
		this.anchorPoint = anchorPositionPoint;
	}
	
	/**
	 * Text variant that also sets a drawable on the StringAndImageView's image part.
	 */
	public Section(View anchor,
			Context context,
			ViewGroup layout, 
			int anchorPoint,
			String helpText, 
			Drawable stringDrawable) {
		this.anchor = anchor;
		this.helpText = helpText;
		this.stringDrawable = stringDrawable;
		this.context = context;
		this.layout = layout;
		this.anchorPoint = anchorPoint;
	}

	public void show(){
		// Without a ScrollView no scrolling happens, so scrolled stays 0 and margins come straight
		// from current screen positions.
		show(null, null);
	}
	/**
	 * When given, limitView's screen y is the line the anchor's bottom must stay above. Otherwise
	 * the limit is the layout's screen y plus the ScrollView's height. Both arguments may be null.
	 */
	public void show(View limitView, ScrollView scrollingView){
		RelativeLayout.LayoutParams layoutParams;

		if (bitmap == null) {
			showStringBasedHelp(limitView, scrollingView);
		}
		else {
			helpImage  = new ImageView(context);
			helpImage .setImageDrawable(bitmap);
			helpImage.setPadding(0, 0, 0, 0);

			// The layout size is the bitmap's raw pixel size, and height feeds the centring
			// formulas below.
			int height = bitmap.getBitmap().getHeight();
			int width = bitmap.getBitmap().getWidth();
			layoutParams = new RelativeLayout.LayoutParams(width, height);
			
			if (anchor == null) {
				layoutParams.addRule(defaultNullAnchorPosition);
			}
			else {
				// Screen coordinates of the anchor and the layout. Subtracting myLocation[1] turns
				// the anchor's screen y into a top margin within the layout.
				int [] location = new int[2];
				anchor.getLocationOnScreen(location);
				int [] myLocation = new int[2];
				layout.getLocationOnScreen(myLocation);
				
				int anchorWidth = anchor.getWidth();
				int anchorHeight = anchor.getHeight();
				
				// Only ANCHOR_RIGHT_TOP reads these metrics. The cast throws ClassCastException if
				// context is not an Activity.
				DisplayMetrics displaymetrics = new DisplayMetrics();
				((Activity) context)
						.getWindowManager()
						.getDefaultDisplay()
						.getMetrics(displaymetrics);

				// Our anchor is on a scrolling background, so we roll so we can see the anchor
				int scrolled = 0;
				if(scrollingView != null){
					int bottomOfAnchor = location[1] + anchorHeight;
					
					int limitHeight = 0;
					if(limitView != null){
						int [] limitViewLocation = new int[2];
						limitView.getLocationOnScreen(limitViewLocation);
						limitHeight = limitViewLocation[1];
					} else {
						limitHeight = myLocation[1] + scrollingView.getHeight();
					}
					// If the anchor's bottom is past the limit, the view scrolls down by the
					// overflow. Otherwise, if the anchor's y minus its own height lies above the
					// layout's top, it scrolls up by that negative amount. Example: anchor y 900,
					// height 100 and limit 800 give scrolled = 200.
					if(bottomOfAnchor > limitHeight){
						scrolled = bottomOfAnchor - limitHeight;
						scrollingView.smoothScrollBy(0, scrolled);
					} else if (location[1] - anchorHeight - myLocation[1] < 0){
						int actualValue = location[1] - anchorHeight - myLocation[1];
						scrolled = actualValue;
						scrollingView.smoothScrollBy(0, actualValue);
					}
				}
				
				// smoothScrollBy animates, so the positions read above are from before the scroll.
				// Cases that subtract scrolled shift the overlay to where the anchor will end up.
				// Continuing the example with layout y 100 and ANCHOR_LEFT_TOP: topMargin = 900 -
				// 100 - 200 - 50 = 550. This default leftMargin is the anchor's screen x plus its
				// width, without subtracting the layout's x.
				layoutParams.leftMargin = location[0] + anchorWidth;
				switch (anchorPoint) {
				case ANCHOR_LEFT_TOP:
					layoutParams.topMargin = location[1] - myLocation[1] - scrolled - anchorHeight/2;
					break;
				case ANCHOR_LEFT_MIDDLE:
					layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/2 + anchorHeight / 2;
					break;
				case ANCHOR_LEFT_BOTTOM:
					layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height + anchorHeight;
					break;
				case ANCHOR_BOTTOM_MIDDLE:
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - height - scrolled;
					break;
				case ANCHOR_BOTTOM_RIGHT:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - height - scrolled;
					break;
				// The two NON_SCROLLING cases and ANCHOR_TOP_RIGHT leave scrolled out, so their
				// margin follows the position from before the scroll.
				case NON_SCROLLING_ANCHOR_BOTTOM_RIGHT:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - height;
					break;
				case NON_SCROLLING_ANCHOR_BOTTOM_LEFT:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - height;
					break;
				case ANCHOR_TOP_RIGHT:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] + anchorHeight;
					break;
				case ANCHOR_RIGHT_MIDDLE:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/2 + anchorHeight / 2;
					break;
				case ANCHOR_RIGHT_ADJUSTED:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/2 + anchorHeight / 2;
					layoutParams.leftMargin = 0;
					break;
				// Sets no topMargin, so it stays 0, and keeps the default leftMargin of anchor x
				// plus width.
				case ANCHOR_LEFT_ADJUSTED:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.rightMargin = 0;
					break;
				case ANCHOR_TOP_MIDDLE:
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] + anchorHeight - scrolled;
					break;
				case ANCHOR_BOTTOM_LEFT:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - height - scrolled;
					break;
				case ANCHOR_RIGHT_TOP:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/4;
					// The right margin is the gap from the anchor's left x to the display's right
					// edge. With ALIGN_PARENT_RIGHT, the image's right side lands at the anchor's
					// left x when the layout reaches the display's right edge.
					layoutParams.rightMargin = displaymetrics.widthPixels - location[0];
					break;
				// Unknown codes keep the default leftMargin and a top margin of 0.
				default:
					break;
				}
			}

			helpImage.setLayoutParams(layoutParams);
			layout.addView(helpImage);
			
			final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
			helpImage.startAnimation(fadeIn);
		}
		
		// Runs on both branches after the overlay is added. It hides the soft keyboard using the
		// decor view's window token, so it also needs an Activity context.
		InputMethodManager imm = (InputMethodManager)((Activity)context).getSystemService(
			      Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow((((Activity) context).getWindow().getDecorView().getWindowToken()), 0);
	}

	/**
	 * Applies the same scrolling and placement rules as the bitmap branch of show, but to a
	 * wrap-content StringAndImageView.
	 */
	private void showStringBasedHelp(View limitView, ScrollView scrollingView) {
		helpTextView = new StringAndImageView(context);
		helpTextView.getTextView().setText(helpText);
		helpTextView.getImageView().setImageDrawable(stringDrawable);
		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// height holds the WRAP_CONTENT constant the params were created with, not a measured
		// pixel size, because the view has not been laid out yet. The offsets below that use
		// height take that constant.
		int height = layoutParams.height;
		
		if (anchor == null) {
			layoutParams.addRule(defaultNullAnchorPosition);
			// With no anchor, text help also gets 100-pixel side margins on top of the default
			// rule.
			layoutParams.leftMargin = 100;
			layoutParams.rightMargin = 100;
		}
		else {
			int [] location = new int[2];
			anchor.getLocationOnScreen(location);
			int [] myLocation = new int[2];
			layout.getLocationOnScreen(myLocation);
			
			int anchorWidth = anchor.getWidth();
			int anchorHeight = anchor.getHeight();
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) context)
					.getWindowManager()
					.getDefaultDisplay()
					.getMetrics(displaymetrics);

			// Our anchor is on a scrolling background, so we roll so we can see the anchor
			int scrolled = 0;
			if(scrollingView != null){
				int bottomOfAnchor = location[1] + anchorHeight;
				
				int limitHeight = 0;
				if(limitView != null){
					int [] limitViewLocation = new int[2];
					limitView.getLocationOnScreen(limitViewLocation);
					limitHeight = limitViewLocation[1];
				} else {
					limitHeight = myLocation[1] + scrollingView.getHeight();
				}
				if(bottomOfAnchor > limitHeight){
					scrolled = bottomOfAnchor - limitHeight;
					scrollingView.smoothScrollBy(0, scrolled);
				} else if (location[1] - anchorHeight - myLocation[1] < 0){
					int actualValue = location[1] - anchorHeight - myLocation[1];
					scrolled = actualValue;
					scrollingView.smoothScrollBy(0, actualValue);
				}
			}
			
			layoutParams.leftMargin = location[0] + anchorWidth;
			// The case formulas copy the bitmap branch of show one for one. An edit to one copy
			// does not reach the other.
			switch (anchorPoint) {
			case ANCHOR_LEFT_TOP:
				layoutParams.topMargin = location[1] - myLocation[1] - scrolled - anchorHeight/2;
				break;
			case ANCHOR_LEFT_MIDDLE:
				layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/2 + anchorHeight / 2;
				break;
			case ANCHOR_LEFT_BOTTOM:
				layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height + anchorHeight;
				break;
			case ANCHOR_BOTTOM_MIDDLE:
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - height - scrolled;
				break;
			case ANCHOR_BOTTOM_RIGHT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - height - scrolled;
				break;
			case NON_SCROLLING_ANCHOR_BOTTOM_RIGHT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - height;
				break;
			case NON_SCROLLING_ANCHOR_BOTTOM_LEFT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - height;
				break;
			case ANCHOR_TOP_RIGHT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] + anchorHeight;
				break;
			case ANCHOR_RIGHT_MIDDLE:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/2 + anchorHeight / 2;
				break;
			case ANCHOR_RIGHT_ADJUSTED:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/2 + anchorHeight / 2;
				layoutParams.leftMargin = 0;
				break;
			case ANCHOR_LEFT_ADJUSTED:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.rightMargin = 0;
				break;
			case ANCHOR_TOP_MIDDLE:
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] + anchorHeight - scrolled;
				break;
			case ANCHOR_BOTTOM_LEFT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - height - scrolled;
				break;
			case ANCHOR_RIGHT_TOP:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = location[1] - myLocation[1] - scrolled - height/4;
				layoutParams.rightMargin = displaymetrics.widthPixels - location[0];
				break;
			default:
				break;
			}
		}

		helpTextView.setLayoutParams(layoutParams);
		layout.addView(helpTextView);
		
		final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		helpTextView.startAnimation(fadeIn);
	}

	/**
	 * Fades out and removes whichever overlay views exist. If show never ran, both are null and
	 * nothing happens. The views stay in the layout until their fade-out ends.
	 */
	public void hide() {
		if(helpTextView != null){
			final Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			fadeOut.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal is posted to a Handler on the current thread's Looper rather
					// than done inside the animation callback, so it runs after the callback has
					// returned.
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							layout.removeView(helpTextView);
						}
					});
				}
				@Override
				public void onAnimationRepeat (Animation animation) {};
				@Override
				public void onAnimationStart (Animation animation) {};
			});
			helpTextView.startAnimation(fadeOut);
		}
		// Handled separately from the text view, because only one of the two is created per show
		// call.
		if (helpImage != null) {
			final Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

			fadeOut.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd (Animation animation) {
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							layout.removeView(helpImage);
						}
					});
				}


				@Override
				public void onAnimationRepeat (Animation animation) {};


				@Override
				public void onAnimationStart (Animation animation) {};

			});
			helpImage.startAnimation(fadeOut);
		}
	}
	/**
	 * Only affects later show calls whose anchor is null. The value reaches addRule unchanged.
	 */
	public void setDefaultNullAnchorPosition(int defaultNullAnchorPosition) {
		this.defaultNullAnchorPosition = defaultNullAnchorPosition;
	}
}
