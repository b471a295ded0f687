/*
 * Registers help-overlay Screens under a name and forwards show, status and hide requests to them
 * by that name. Each request with a null or unknown name does nothing, and isScreenShowing returns
 * false for it. Whether a help screen was already seen comes from AppPreferences, not from the
 * registry.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ie.velvinor.delphinus.repository.AppPreferences;

import java.util.HashMap;
import java.util.Set;

public class AppAssistant {
    /**
     * Names are unique keys, so calling newScreen again with a name replaces the earlier Screen.
     */
    HashMap<String, Screen> screenMap = new HashMap<>();

    public Screen newScreen(String name, Activity activity, View background, ViewGroup layout,
                            boolean onlyAfterOnGlobalLayout) {
        Screen result = null;
        // A null name builds nothing and returns null, so callers must check the result before
        // chaining addSection calls.
        if (name != null) {
            result = new Screen(name, activity, background, layout, onlyAfterOnGlobalLayout);
            screenMap.put(name, result);
        }
        return result;
    }

    public void show(String name) {
        show(name, false);
    }

    public void show(String name, boolean showWithoutWaiting) {
        if (name != null) {
            Screen screen = screenMap.get(name);
            if (screen != null) {
                screen.show(showWithoutWaiting);
            }
        }
    }

    public boolean needsToShowHelpFor(Activity activity, String screenName) {
        return !AppPreferences.getInstance(activity).isHelpScreenViewed(screenName);
    }

    public boolean isScreenShowing(String name) {
        boolean result = false;
        if (name != null) {
            Screen screen = screenMap.get(name);
            if (screen != null) {
                result = screen.isShowing();
            }
        }
        return result;
    }

    /**
     * Hides every Screen that is currently showing and returns true if at least one was. The
     * listener is passed to each hidden Screen, so it can run once per screen when its fade-out
     * ends.
     */
    public boolean hideScreenIfNecessary(Screen.IOnScreenHideCompleteListener onScreenHideCompleteListener) {
        boolean helpIsShowing = false;
        Set<String> screenNames = screenMap.keySet();
        if (screenNames != null) {
            for (String name : screenNames) {
                if (name != null) {
                    Screen screen = screenMap.get(name);
                    if (screen.isShowing()) {
                        screen.hideAll(onScreenHideCompleteListener);
                        helpIsShowing = true;
                    }
                }
            }
        }
        return helpIsShowing;
    }

    public void removeScreen(String name) {
        if (screenMap != null) {
            screenMap.remove(name);
        }
    }
}
