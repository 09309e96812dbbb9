/*
 * Helpers that drive the app's screens under Robolectric as a user would. They start the menu,
 * follow its map button into the map screen, tap only views that are fully on screen, and touch or
 * drag on the map. Each action ends by idling the main looper, where the app and the ad classes
 * post their results, so the next line of a test sees them. Call reset before each test, and use
 * waitFor for replies that come from network threads.
 */
package com.alnolor.lsf.copilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Starts the screens as a user reaches them, taps, and waits for background work. */
class Screens {
    /**
     * Puts the static state shared by the app and the ad classes back to a known start: free to
     * play, no product, no popup, ads that load, and no rewarded show counted.
     */
    static void reset() {
        System.setProperty("copilot.server", "http://127.0.0.1:9"); // no server: nothing leaves this machine
        App.isFreeToPlay = true;
        App.got_product = false;
        App.popup = null;
        App.analyzed = false;
        MobileAds.failLoadsWithCode = 0;
        MobileAds.initialized = false;
        RewardedAd.shown = 0;
    }

    /**
     * Runs every task already posted to the main looper, including ones those tasks post in turn.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Idling can't finish work on other threads, so the loop also sleeps 10 ms between checks.
        // The last assert calls the condition once more, so one that turns true at the deadline
        // still passes.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.alnolor.lsf", Context.MODE_PRIVATE);
    }

    static MenuActivity startMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        return menu;
    }

    /** The menu, then its map button, then the map screen that it starts. */
    static ActivityController<MapActivity> openMap() {
        MenuActivity menu = startMenu();
        click(menu, R.id.button_map);
        // Robolectric records the intent instead of starting the screen, so the map is built from
        // that intent and gets whatever the menu put in it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        idle();
        return map;
    }

    /** A tap as a user makes it, on a view that is on the screen. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertShown(view);
        view.performClick();
        idle();
    }

    /** Scrolls the view into sight, as a user would, and checks that the whole of it is shown in the window. */
    static void assertShown(View view) {
        // immediate is true, so the scroll is not animated. A 100x40 button with 10 pixels cut off
        // by the window gives seen as 100x30, and the check fails.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        Rect seen = new Rect();
        assertTrue("not on the screen: " + view,
                view.isShown() && view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight());
    }

    /** Two taps, as the side menu's icons take them: the first highlights, the second runs. */
    static void menuItem(MapActivity map, int id) {
        // No home item means the side menu is closed, so it is opened first.
        if (map.findViewById(R.id.menu_home) == null) click(map, R.id.menu_button);
        click(map, id);
        click(map, id);
    }

    static MapView mapView(Activity map) {
        return map.findViewById(R.id.imageView);
    }

    /** A touch on the map at a fraction of the map, moving to a second one when given (a drag). */
    static void touch(MapView view, float x, float y, float... to) {
        long t = SystemClock.uptimeMillis();
        // Positions are fractions of the map's size, measured from its left and top: with left 20,
        // size 400 and x 0.5, the touch lands at 220.
        float sx = view.left + x * view.size, sy = view.top + y * view.size;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        // Only exactly two extra values make a drag; any other count gives a plain tap at the
        // first point.
        if (to.length == 2) {
            sx = view.left + to[0] * view.size;
            sy = view.top + to[1] * view.size;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, sx, sy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, sx, sy, 0));
        idle();
    }

    static View popupView() {
        return App.popup.getContentView();
    }
}
