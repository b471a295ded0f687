package ie.velvinor.delphinus.latlnginterpolation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a marker, and the info marker that travels with it, from where it is to a point of a
 * replayed track. One leg runs at a time; MarkerAnimationValueHolder keeps the index and position
 * of the point the current leg heads for, so a paused replay can resume towards it.
 */
public class MarkerAnimation {

    private static ValueAnimator animator;

    /**
     * The point the current, or last, leg heads for.
     */
    public static class MarkerAnimationValueHolder {
        public static int currentIdx;
        public static LatLng currentLatLng;
    }

    /**
     * Starts a leg of the given duration (ms) that moves marker and infoMarker from marker's
     * position to finalPosition, the point at index idx of the track whose position is latLng.
     * The listener hears the leg start, end and, if paused or cancelled, cancel.
     */
    public static void animateMarkerTo(LatLng latLng, int idx, final Marker marker, final Marker infoMarker,
                                       final LatLng finalPosition, final LatLngInterpolator latLngInterpolator,
                                       Animator.AnimatorListener listener, int duration) {
        MarkerAnimationValueHolder.currentIdx = idx;
        MarkerAnimationValueHolder.currentLatLng = latLng;

        final LatLng startPosition = marker.getPosition();
        ValueAnimator legAnimator = ValueAnimator.ofFloat(0f, 1f);
        legAnimator.setDuration(duration);
        legAnimator.setInterpolator(new LinearInterpolator());
        legAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LatLng position = latLngInterpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition);
                marker.setPosition(position);
                infoMarker.setPosition(position);
            }
        });
        if (listener != null) {
            legAnimator.addListener(listener);
        }
        animator = legAnimator;
        legAnimator.start();
    }

    /**
     * Stops the current leg where it is (its listener hears the cancel) and returns the point it
     * was heading for.
     */
    public static MarkerAnimationValueHolder pause() {
        cancel();
        return new MarkerAnimationValueHolder();
    }

    public static void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Detaches the current leg from its listener and markers, so nothing more is called back.
     */
    public static void removeListeners() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
        }
    }
}
