/*
 * Button that reports each handled click to analytics under an id: one set with setAnalyticsId, or
 * else the resource entry name of the view's id, looked up once and cached.
 */
package com.squareup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.squareup.AnalyticsHolder;

/**
 * Reports a button tap to analytics whenever this button is clicked.
 */
public class TrackingButton extends Button {
    /**
     * Null until set or first looked up; stays null for a button with no id, so its clicks are not
     * reported.
     */
    private String analyticsId;

    public TrackingButton(Context context) {
        super(context);
    }

    public TrackingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reports only when super.performClick returns true, meaning a click listener handled the
     * click.
     */
    @Override public boolean performClick() {
        boolean handled = super.performClick();
        if (handled) {
            String analyticsId = getAnalyticsId();
            if (analyticsId != null) {
                AnalyticsHolder.getAnalytics(getContext()).buttonTapped(analyticsId);
            }
        }
        return handled;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    /**
     * -1 is View.NO_ID. A button with id R.id.save_button reports as "save_button", and any value
     * set explicitly takes precedence.
     */
    private String getAnalyticsId() {
        if (analyticsId == null && getId() != -1) {
            analyticsId = getResources().getResourceEntryName(getId());
        }
        return analyticsId;
    }
}
