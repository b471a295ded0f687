/*
 * Shows a dot that grows under a long press and reports that growth to a listener. A
 * GestureDetector uses this view as its listener: onDown records the press point, onLongPress
 * centres the view there and scales the inner container from 1 to 2 over one second, and
 * doOnActionUpEvent cancels and hides it when the finger lifts. doOnGlobalLayout must run after
 * layout so the half sizes used for centring are set. setOnAnimationListener must be called before
 * any long press, since the callbacks use the listener without a null check.
 */
package ie.velvinor.delphinus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import safetrx.R;

public class PanPanDot extends RelativeLayout implements GestureDetector.OnGestureListener {

	private AnimatorSet animatorSet;
	float downX, downY;
	float panPanLayoutWidth, panPanLayoutHeight;
	private FrameLayout panPanDotContainer;
	private OnPanPanDotAnimationListener onPanPanAnimationEndListener;
	float yOffset;

	public interface OnPanPanDotAnimationListener {

		void onAnimationStart();

		void onAnimationEnd();

		void onAnimationCancel();

	}

	public PanPanDot(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public PanPanDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PanPanDot(Context context) {
		super(context);
		init();
	}

	private void init() {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so the layout params declared on the inflated
		// root are not applied.
		View layout = inflater.inflate(R.layout.pan_pan_dot, null);
		addView(layout);
		panPanDotContainer = (FrameLayout) findViewById(R.id.panPanDotContainer);
	}

	public void doOnActionUpEvent() {
		if (animatorSet != null) {
			// animatorSet is only null before the first long press; after a finished animation
			// this still hides the view again, and cancelling an ended animation does nothing.
			reset(true);
		}
	}

	private void reset(boolean cancelAnimation) {
		if (cancelAnimation) {
			animatorSet.cancel();
		}
		setVisibility(GONE);
		panPanDotContainer.setScaleX(1);
		panPanDotContainer.setScaleY(1);
	}

	public void doOnGlobalLayout() {
		// Half sizes use integer division before widening, so a 61 px high view gives 30;
		// translating by minus these puts the view's centre on the press point.
		panPanLayoutHeight = getHeight() / 2;
		panPanLayoutWidth = getWidth() / 2;
		setVisibility(GONE);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downX = e.getX();
		downY = e.getY();
		return true;
	}

	public void setOnAnimationListener(
			OnPanPanDotAnimationListener onPanPanAnimationEndListener) {
		this.onPanPanAnimationEndListener = onPanPanAnimationEndListener;
	}

	public void setYOffset(float yOffset){
		this.yOffset = yOffset;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Centres the dot where the press went down (less the scroll) and grows it; only a press
		// held until the growth ends opens the overlay, lifting earlier cancels it.
		setTranslationX(downX - panPanLayoutWidth);
		setTranslationY(downY - yOffset - panPanLayoutHeight);
		setVisibility(VISIBLE);
		animatorSet = new AnimatorSet();
		animatorSet.playTogether(ObjectAnimator.ofFloat(panPanDotContainer, "scaleX", 1, 2),
				ObjectAnimator.ofFloat(panPanDotContainer, "scaleY", 1, 2));
		animatorSet.setDuration(1000);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {
				onPanPanAnimationEndListener.onAnimationStart();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// Cancelling is followed by an end callback; this flag stops that end from
				// resetting again and from reporting onAnimationEnd.
				cancelled = true;
				onPanPanAnimationEndListener.onAnimationCancel();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					// Passes false because the animation has already finished, so only hiding and
					// restoring the scale are needed.
					reset(false);
					onPanPanAnimationEndListener.onAnimationEnd();
				}
			}
		});
		animatorSet.start();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		

		return false;
	}

}
