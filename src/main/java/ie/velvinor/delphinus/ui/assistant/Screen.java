/*
 * Shows a help overlay as an ordered list of Sections over a background view. A show fades the
 * background in, displays section 0 and marks the screen as viewed in AppPreferences. Each tap on
 * the background then hides the current section and shows the next one. After the last section the
 * overlay fades out and the optional after-last command runs. Showing can wait until the layout
 * has had its first global layout, or until a non-primary ScrollView has laid out. The add and set
 * methods return this so they can be chained.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ie.velvinor.delphinus.repository.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import safetrx.R;

public class Screen {
    private ViewGroup layout;
    private Activity activity;
    private String name;
    private View background;
    private List<Section> sectionList;
    /**
     * Index of the section currently on display; showHelpDialog resets it to 0 at each show.
     */
    private int sectionIndex;
    private boolean showing;
    /**
     * ready is false only while the constructor waits for the first global layout, and waiting
     * records that a show was asked for in the meantime.
     */
    private boolean ready = false;
    private boolean waiting = false;
    private boolean waitForScrollViewGlobalLayout;
    private ScrollView scrollView;
    private View limit;
    private IAfterLastHelpDialogDisplayedCommand afterLastHelpDialogDisplayedListener;

    public Screen(String name, Activity activity, View background, RelativeLayout layout) {
        this(name, activity, background, layout, false);
    }

    public Screen(String name, Activity activity, View background, ViewGroup layout, boolean onlyAfterOnGlobalLayout) {
        this.name = name;
        this.activity = activity;
        this.layout = layout;
        if (onlyAfterOnGlobalLayout) {
            // The listener is never removed, so it runs on every layout pass. A deferred request
            // goes through showIfNotViewed, so it is dropped if the screen was already viewed, and
            // its showWithoutWaiting choice is lost.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ready = true;
                    if (waiting) {
                        showIfNotViewed();
                    }
                }
            });
        } else {
            ready = true;
        }
        this.background = background;
        sectionList = new ArrayList<>();
        sectionIndex = 0;
        showing = false;
    }

    /**
     * With 3 sections and index 2, a tap moves to 3, which is at least the size, so the overlay
     * hides and the command runs. With no sections, the first tap does the same.
     */
    private void showNextSection() {
        if (sectionIndex < sectionList.size()) {
            sectionList.get(sectionIndex).hide();
        }
        sectionIndex++;
        if (sectionIndex >= sectionList.size()) {
            hide();
            if (afterLastHelpDialogDisplayedListener != null) {
                afterLastHelpDialogDisplayedListener.doCommand();
            }
        } else {
            showSection(sectionIndex);
        }
    }

    public void showIfNotViewed() {
        boolean screenIsNotViewed = !AppPreferences.getInstance(activity).isHelpScreenViewed(name);
        if (screenIsNotViewed) {
            show();
        }
    }

    public void show() {
        show(false);
    }

    public void show(boolean showWithoutWaiting) {
        if (ready) {
            if (waitForScrollViewGlobalLayout && !showWithoutWaiting) {
                // This listener is also never removed; clearing the flag makes only its first
                // layout pass show the dialog, and any later show happens at once.
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (waitForScrollViewGlobalLayout) {
                            waitForScrollViewGlobalLayout = false;
                            showHelpDialog();
                        }
                    }
                });
            } else {
                showHelpDialog();
            }
        } else {
            waiting = true;
        }
    }

    private void showHelpDialog() {
        Animation fadeInBackgroundAnim = AnimationUtils.loadAnimation(activity, R.anim.help_bg_fade_in);
        // The showing flag and the tap handler are only set once the fade-in starts, so isShowing
        // stays false until then.
        fadeInBackgroundAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                background.setVisibility(View.VISIBLE);
                setShowing(true);
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextSection();
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        background.startAnimation(fadeInBackgroundAnim);
        // Section 0 appears straight away, while the background is still fading in.
        sectionIndex = 0;
        showSection(sectionIndex);
        // The screen is marked as viewed as soon as it is shown, not when the user reaches the
        // end.
        AppPreferences.getInstance(activity).setHelpScreenViewed(name, true);
        waiting = false;
    }

    private void showSection(int index) {
        if (index < sectionList.size()) {
            if (scrollView != null)
                sectionList.get(index).show(limit, scrollView);
            else
                sectionList.get(index).show();
        }
    }

    public void hide() {
        hide(null);
    }

    public void hide(final IOnScreenHideCompleteListener hideListener) {
        // The tap handler is cleared before fading out, so taps during the fade can't advance the
        // sections. isShowing stays true until the fade ends.
        background.setOnClickListener(null);
        Animation fadeOutBackgroundAnim = AnimationUtils.loadAnimation(activity, R.anim.help_bg_fade_out);
        fadeOutBackgroundAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                background.setVisibility(View.GONE);
                background.setOnClickListener(null);
                setShowing(false);
                if (hideListener != null) {
                    hideListener.onHideComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        background.startAnimation(fadeOutBackgroundAnim);
    }

    /**
     * Unlike hide, this also hides every section, not only the current one, for use when the help
     * is closed part way through.
     */
    public void hideAll(IOnScreenHideCompleteListener hideListener) {
        hide(hideListener);  //hide background and fire onHideComplete
        int count = 0;
        if (sectionList != null) {
            while (count < sectionList.size()) {
                sectionList.get(count).hide();  //hide all imagery and text (no onHideComplete)
                count++;
            }
        }
    }

    public Screen addSection(View target, int drawableId) {
        // The cast needs the resource to be a bitmap drawable; a different drawable type fails
        // with ClassCastException.
        return addSection(target, (BitmapDrawable) activity.getResources().getDrawable(drawableId));
    }

    private Screen addSection(View target, BitmapDrawable imageFile) {
        // Passes 0 in the place where the other overload passes descriptorStringResourceId.
        sectionList.add(new Section(target, activity, layout, 0, imageFile));
        return this;
    }

    public Screen addSection(View target, int drawableId, int descriptorStringResourceId) {
        return addSection(target, (BitmapDrawable) activity.getResources().getDrawable(drawableId), descriptorStringResourceId);
    }

    private Screen addSection(View target, BitmapDrawable imageFile, int descriptorStringResourceId) {
        sectionList.add(new Section(target, activity, layout, descriptorStringResourceId, imageFile));
        return this;
    }

    public Screen addSectionString(View target, int descriptorStringResourceId) {
        Drawable nullDrawable = null;
        return addSectionStringFirst(target, activity.getResources().getString(descriptorStringResourceId), nullDrawable);
    }

    public Screen addSectionString(View target, int descriptorStringResourceId, int dialogId) {
        Drawable nullDrawable = null;
        return addSectionStringFirst(target, activity.getResources().getString(descriptorStringResourceId), nullDrawable, dialogId);
    }


    private Screen addSectionStringFirst(View target, String descriptorString, Drawable imageFile) {
        // Passes 0 in the place where the dialogId overload passes its dialog id.
        sectionList.add(new Section(target, activity, layout, 0, descriptorString, imageFile));
        return this;
    }

    private Screen addSectionStringFirst(View target, String descriptorString, Drawable imageFile, int dialogId) {
        sectionList.add(new Section(target, activity, layout, dialogId, descriptorString, imageFile));
        return this;
    }

    public Screen addSectionWithStringAndImage(View target, int descriptorStringResourceId, int resourceId) {
        // No cast here, so any drawable type is allowed.
        Drawable drawableNot9Patch = activity.getResources().getDrawable(resourceId);
        return addSectionStringFirst(target, activity.getResources().getString(descriptorStringResourceId), drawableNot9Patch);
    }

    public Screen addSectionWithStringAndImage(View target, int descriptorStringResourceId, int resourceId, int dialogId) {
        Drawable drawableNot9Patch = activity.getResources().getDrawable(resourceId);
        return addSectionStringFirst(target, activity.getResources().getString(descriptorStringResourceId), drawableNot9Patch, dialogId);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both depend only on name, matching how AppAssistant keys its map.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Screen screen = (Screen) o;

        if (!name.equals(screen.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Screen setScrollView(ScrollView aScrollView) {
        scrollView = aScrollView;
        return this;
    }

    /**
     * Unlike setScrollView, this also makes the next show wait for the scroll view's layout,
     * unless it is called with showWithoutWaiting.
     */
    public Screen setNonPrimaryScrollView(ScrollView aScrollView) {
        scrollView = aScrollView;
        waitForScrollViewGlobalLayout = true;
        return this;
    }

    /**
     * The limit is only handed to a Section together with a scroll view; without one it is
     * ignored.
     */
    public Screen setLimit(View aLimit) {
        limit = aLimit;
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    private void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void setAfterLastHelpDialogDisplayedListener(IAfterLastHelpDialogDisplayedCommand afterLastHelpDialogDisplayedListener) {
        this.afterLastHelpDialogDisplayedListener =
                afterLastHelpDialogDisplayedListener;
    }

    public IAfterLastHelpDialogDisplayedCommand getAfterLastHelpDialogDisplayedListener() {
        return afterLastHelpDialogDisplayedListener;
    }

    @Override
    public String toString() {
        return "Screen{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * Runs from hide when the fade-out animation ends, after the background is gone and showing is
     * false.
     */
    public interface IOnScreenHideCompleteListener {
        void onHideComplete();
    }
}
