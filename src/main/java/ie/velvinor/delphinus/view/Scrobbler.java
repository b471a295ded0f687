/*
 * Slides the second child across the width of the first child in equal animated steps. setSegments
 * gives the number of stops. The first move caches the step size from the children's laid-out
 * widths, so it must follow both setSegments and layout. reset and pause expect a prior move.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

public class Scrobbler extends RelativeLayout {

	private int segments;
	private float segmentWidth = -1;
	private ViewPropertyAnimator animator;
	private View scrobble;

	public Scrobbler(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setSegments(int numSegments) {
		segments = numSegments - 1;
	}

	public void move(int duration, int segment) {

		if (scrobble == null) {
			scrobble = getChildAt(1);
			float containerWidth = getChildAt(0).getWidth();

			if (segments > 0) {
				// Example: a 400 px track, a 40 px marker and five stops give four gaps of 90 px,
				// so segment 2 moves to x 180.
				segmentWidth = (containerWidth - scrobble.getWidth()) / segments;
			}

		}

		animator = scrobble.animate().x(segmentWidth * segment)
				.setDuration(duration);
		animator.start();
	}

	public void reset() {
		if (scrobble != null) {
			
			animator.setListener(null);
			
			scrobble.animate().x(0).setDuration(0).start();
		}
	}

	public void pause(){
		animator.setListener(null);
		animator.cancel();
	}
}
