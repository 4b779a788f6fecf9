/*
 * Dialog fragment base that turns off input on a hosting SquareActivity once the activity is
 * created and turns it back on when the fragment is dismissed. show runs the fragment transaction
 * at once instead of queuing it. Hosts that are not a SquareActivity are ignored.
 */
package com.squareup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.KeyEventAnalytics;

public class SquareDialogFragment extends SherlockDialogFragment {
    @SuppressWarnings("UnusedDeclaration") @Inject
    static Provider<KeyEventAnalytics> keyEventAnalyticsProvider;

    /**
     * Returns null when the host is missing or is not a SquareActivity, so every caller checks for
     * null.
     */
    private SquareActivity getSquareActivity() {
        Activity activity = getActivity();
        activity = activity instanceof SquareActivity ? (SquareActivity) activity : null;
        return (SquareActivity) activity;
    }

    @Override public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // Run the show transaction right away.
        manager.executePendingTransactions();
    }

    /**
     * Runs after the host activity exists, so getActivity returns it and the owner's input can be
     * turned off.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SquareActivity owner = getSquareActivity();
        if (owner != null) owner.disableInput();
    }

    @Override public void dismiss() {
        SquareActivity owner = getSquareActivity();
        if (owner != null) owner.enableInput();

        super.dismiss();
    }

    /**
     * Both dismiss and onDismiss turn input back on, so it comes back whether code dismisses the
     * fragment or the dialog closes by itself.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        SquareActivity owner = getSquareActivity();
        if (owner != null) owner.enableInput();

        super.onDismiss(dialog);
    }
}
