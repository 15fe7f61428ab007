/*
 * Replaces Robolectric's tab-related shadows with shadows that add nothing, so the framework's own
 * TabActivity, ActivityGroup and TabHost code runs. The one added behaviour is getParent: it first
 * takes a parent set through the shadow. Otherwise it falls back to the real mParent field, which
 * the framework fills when an activity is started inside a parent. The SDK sandbox check is
 * answered with false, so launches take the ordinary activity path.
 */
package eu.garvivik.mybroadband;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's stock shadows fake TabActivity, ActivityGroup, TabHost and TabSpec (a tab never starts its
 * activity) and answer Activity.getParent() from a shadow field. These replacements (listed in
 * robolectric.properties) let the real LocalActivityManager start the tab's activity.
 */
public class TabShadows {
    @Implements(Activity.class) public static class RealActivity extends ShadowActivity {
        @RealObject Activity real;
        @Implementation protected Activity getParent() {
            Activity p = super.getParent(); // set by shadowOf(activity).setParent(...)
            // The fallback lets a child activity started inside a tab find its parent even when no
            // shadow parent was set.
            return p != null ? p : ReflectionHelpers.<Activity>getField(real, "mParent");
        }
    }
    /**
     * These subclass RealActivity so that ActivityGroup and TabActivity keep the getParent
     * fallback, while their other methods run unshadowed.
     */
    @Implements(ActivityGroup.class) public static class RealActivityGroup extends RealActivity {}
    @Implements(TabActivity.class) public static class RealTabActivity extends RealActivityGroup {}
    /**
     * TabHost keeps only ShadowViewGroup's behaviour, and TabSpec gets no shadowed methods at all.
     */
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

    /** SDK 35's ActivityThread.performLaunchActivity asks for the SDK sandbox package, which Robolectric lacks. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        /**
         * Answering false for every intent sends each launch down the ordinary, non-sandbox path.
         */
        @Implementation protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; }
    }
}
