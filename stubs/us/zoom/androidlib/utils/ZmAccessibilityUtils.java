// Stand-in for a class of us.zoom.androidlib, a library that is not served: a small working
// replacement with only the members this project calls.
package us.zoom.androidlib.utils;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Nullable;

public final class ZmAccessibilityUtils {

    private ZmAccessibilityUtils() {
    }

    /** True when a screen reader is on: accessibility enabled with touch exploration. */
    public static boolean isSpokenFeedbackEnabled(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        AccessibilityManager manager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** Announces the string resId from the view. */
    public static void announceForAccessibilityCompat(@Nullable View view, int resId) {
        if (view != null) {
            view.announceForAccessibility(view.getContext().getString(resId));
        }
    }
}
