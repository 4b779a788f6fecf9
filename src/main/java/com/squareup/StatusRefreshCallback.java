/*
 * Callback for a status refresh request. It logs whether the refresh succeeded and, when the
 * session expires, hands the originating activity to CoreWorkflow. The label "Status refresh" is
 * passed to the superclass.
 */
package com.squareup;

import android.app.Activity;

import com.squareup.logging.SquareLog;
import com.squareup.server.SimpleResponse;
import com.squareup.ui.CoreWorkflow;

public class StatusRefreshCallback extends ErrorLoggingCallback<SimpleResponse> {

    private final Activity from;
    private final CoreWorkflow workflow;

    public StatusRefreshCallback(Activity from, CoreWorkflow workflow) {
        super("Status refresh");
        this.from = from;
        this.workflow = workflow;
    }

    @Override public void call(SimpleResponse response) {
        // Only the success flag of the response is used, and only for this debug log.
        SquareLog.debug("Status refresh %s.", response.isSuccessful() ? " succeeded" : " failed");
    }

    @Override public void sessionExpired() {
        workflow.afterSessionExpired(from);
    }
}
