/*
 * Each click is delayed by DOUBLE_CLICK_MS on the main looper before it is reported as a single
 * click. A second click arriving within that window cancels the delayed report and becomes a
 * double click. pendingSingle is the only state: it is non-null exactly while a first tap waits
 * for its partner.
 */
package com.alnolor.lsf.copilot;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Tells one tap from two: a second tap within DOUBLE_CLICK_MS is a double click, and a tap with no
 * second one within that time is a single click.
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    static final long DOUBLE_CLICK_MS = 300;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSingle;

    @Override
    public void onClick(final View v) {
        // A third quick tap after a double click finds pendingSingle null again, so it starts a
        // new wait.
        if (pendingSingle != null) {
            handler.removeCallbacks(pendingSingle);
            pendingSingle = null;
            onDoubleClick(v);
            return;
        }
        pendingSingle = new Runnable() {
            public void run() {
                pendingSingle = null;
                onSingleClick(v);
            }
        };
        // Every single click is therefore reported DOUBLE_CLICK_MS late, on the main thread.
        handler.postDelayed(pendingSingle, DOUBLE_CLICK_MS);
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}
