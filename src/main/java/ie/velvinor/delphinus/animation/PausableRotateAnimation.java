/*
 * Extends the platform rotate animation so it can be frozen mid-turn and continued later. While
 * paused, each frame moves the start time forward so the elapsed time stays at the value seen on
 * the first paused frame, and the parent computes the same angle again. pause() resets the
 * captured time and resume() lets time run on from where it was held.
 */
package ie.velvinor.delphinus.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class PausableRotateAnimation extends RotateAnimation {

    private long elapsedAtPause = 0;
    private boolean paused = false;

    public PausableRotateAnimation(float fromDegrees, float toDegrees) {
        super(fromDegrees, toDegrees);
    }

    public PausableRotateAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY) {
        super(fromDegrees, toDegrees, pivotX, pivotY);
    }

    public PausableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    public PausableRotateAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {

        // Zero means no elapsed time has been captured yet. The capture happens on the first frame
        // after pause(). If the animation has not started yet, the value stays zero.
        if (paused && elapsedAtPause == 0) {
            elapsedAtPause = getStartTime() == START_ON_FIRST_FRAME ? 0 : currentTime - getStartTime();
        }

        if (paused) {
            // For example, if the animation started at 1000 and was paused at 1500, elapsed is
            // 500. At frame 2000 the start becomes 1500, so the parent still sees 500 elapsed.
            setStartTime(currentTime - elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        elapsedAtPause = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }

}
