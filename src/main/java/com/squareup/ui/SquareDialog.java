/*
 * Dialog that, while shown, turns off input on the SquareActivity it was created with and turns it
 * back on when dismissed. It swallows its own touches once dismissal starts, and it logs each key
 * press through a statically injected analytics provider.
 */
package com.squareup.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.KeyEventAnalytics;

@Deprecated
public class SquareDialog extends Dialog {
    /**
     * Static and injected, so it must be set before the first key press, or onKeyDown fails on
     * null.
     */
    @SuppressWarnings("UnusedDeclaration") @Inject
    static Provider<KeyEventAnalytics> keyEventAnalyticsProvider;

    private final SquareActivity owner;
    private boolean inputEnabled;

    private static SquareActivity squareActivity(Context ctx) {
        return ctx instanceof SquareActivity ? (SquareActivity) ctx : null;
    }

    public SquareDialog(Context ctx, int theme) {
        super(ctx, theme);
        owner = squareActivity(ctx);
    }

    /**
     * When the context is not a SquareActivity, owner is null and only the dialog's own input flag
     * changes.
     */
    @Override public void show() {
        inputEnabled = true;
        if (owner != null) owner.disableInput();
        super.show();
    }

    @Override public void dismiss() {
        inputEnabled = false;
        if (owner != null) owner.enableInput();
        super.dismiss();
    }

    /**
     * Once inputEnabled is false, this returns true, so the touch counts as handled and never
     * reaches the dialog's views.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        return !inputEnabled || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyEventAnalyticsProvider.get().log(this, event);
        return super.onKeyDown(keyCode, event);
    }
}
