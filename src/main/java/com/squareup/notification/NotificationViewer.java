package com.squareup.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.squareup.Intents;
import com.squareup.ServerCall;
import com.squareup.core.R;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.server.CallbackProxy;
import com.squareup.server.SimpleResponse;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.server.account.Notification;
import com.squareup.ui.AnalyticsOnClickListener;
import com.squareup.ui.ManagedDialogContainer;
import com.squareup.user.Notifier;

import java.util.List;

import retrofit.core.Callback;

public class NotificationViewer {

  private final ManagedDialogContainer container;
  private final AccountService accountService;
  private final Notifier notifier;
  private Dialog currentDialog;

  public NotificationViewer(ManagedDialogContainer activity, AccountService accountService,
      Notifier notifier) {
    this.container = activity;
    this.accountService = accountService;
    this.notifier = notifier;
  }

  /**
   * Fetches the notifications to display and shows them, unless a notification
   * dialog is already showing.
   */
  public void lookForNotifications() {
    // Avoids stacking a second notification dialog over one that is still visible.
    if (currentDialog != null && currentDialog.isShowing()) {
      return;
    }

    notifier.getNotificationsForDisplay(new AsyncCallback<List<Notification>>() {
      @Override public void onSuccess(List<Notification> notifications) {
        showNext(notifications);
      }

      @Override public void onError(Throwable throwable) {
        SquareLog.warning(throwable);
      }
    });
  }

  /**
   * Displays the next notification if we have any. Each dialog will queue up the remaining
   * notifications by creating a new method on click so we can chain the execution when
   * it occurs.
   */
  private void showNext(List<Notification> list) {
    // The list is consumed in place; each call removes its head, so the dialog chain ends when the
    // list is empty.
    if (list.isEmpty()) {
      return;
    }

    // remove first element in list
    final Notification notification = list.remove(0);

    // do further check if lockout
    if (notification.isLockOut() && notifier.isDelivered(notification)) {
      // a delivered lockout: check the account status with the server
      NotificationStatusCheck status = new NotificationStatusCheck(container);
      // A delivered lockout is not shown again directly; the status check marks it undelivered and
      // restarts the lookup.
      status.call();
      return;
    }

    // okay we can display dialog, so fill out the content
    final Context context = container.getActivity();
    HoloAlertDialog.Builder dlgBuilder = new HoloAlertDialog.Builder(context)
        .setTitle(notification.getTitle())
        .setMessage(notification.getMessage());

    // add the button if there is one available. We assume text and message aren't null
    // if we do have a button.
    if (notification.getButton() != null) {
      // The button marks the notification delivered without a callback, so showing stops after
      // this dialog and the rest of the list is not shown.
      dlgBuilder.setPositiveButton(notification.getButton().getLabel(), AnalyticsOnClickListener.wrapAnalytics(context,
          "merchant_notification_dialog_response_button", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              launchBrowser(container.getActivity(),
                  notification.getButton().getUrl());
              // asynchronously notify
              notifier.markDelivered(notification.getDeliveryId(), null);
              // currentDialog is assigned by show() below before any click can happen.
              currentDialog.dismiss(); // closes this dialog
            }
          }));
    }

    // if not locked out assume anything that is not OK button is dismiss
    if (!notification.isLockOut()) {
      final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface notUsed, int whichButton) {
          AsyncCallback<String> markUndeliveredCallback = new AsyncCallback<String>() {
            @Override public void onSuccess(String response) {
              showNext(list);
            }
            @Override public void onError(Throwable e) {
              // something happened, but we need to show next
              showNext(list);
            }
          };
          // The next dialog is shown from the callback, once the delivery has been stored.
          notifier.markDelivered(notification.getDeliveryId(), markUndeliveredCallback);
          // next need to dismiss current
          currentDialog.dismiss();
        }
      };
      dlgBuilder.setCancelable(true);
      dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface arg0) {
          // follow OK path, which basically continues and dismisses
          dismissListener.onClick(null, 0);
        }
      });
      dlgBuilder.setNeutralButton(R.string.dismiss,
          AnalyticsOnClickListener.wrapAnalytics(context,
              "merchant_notification_dialog_ok_button", dismissListener));
    }
    // Keeps the dialog so lookForNotifications and the click handlers can see and dismiss it.
    currentDialog = dlgBuilder.show();
  }

  private void launchBrowser(Context ctx, String uri) {
    Intents.launchBrowser(ctx, uri);
  }

  /**
   * Server call that refreshes the account status and clears the delivered notification ids.
   * On success, a delivered lockout notification is marked undelivered and notifications
   * are looked up again.
   */
  private class NotificationStatusCheck extends ServerCall {
    private NotificationStatusCheck(ManagedDialogContainer activity) {
      super(activity, R.string.checking_for_notifications, R.string.failed);
    }

    @Override protected void onSuccess() {
      notifier.getNotificationsForDisplay(new AsyncCallback<List<Notification>>() {
        @Override public void onSuccess(List<Notification> notifications) {
          // Only the first notification is checked after the status refresh.
          if (!notifications.isEmpty()){
            final Notification notification = notifications.get(0);
            // still a delivered lockout: mark it undelivered so it is shown again
            if (notification.isLockOut() && notifier.isDelivered(notification)) {
              AsyncCallback<String> markUndeliveredCallback = new AsyncCallback<String>() {
                @Override public void onSuccess(String response) {
                  lookForNotifications();
                }
                @Override public void onError(Throwable e) {
                  SquareLog.warning(e);
                }
              };
              notifier.markUndelivered(notification.getDeliveryId(), markUndeliveredCallback);
            }
          }
        }

        @Override public void onError(Throwable throwable) {
          // it is ok we still have our notifications
        }
      });
    }

    @Override protected void callServer(final Callback<SimpleResponse> callback) {
      accountService.status(new CallbackProxy<SimpleResponse, AccountStatusResponse>(callback) {
        @Override public void call(AccountStatusResponse status) {
          notifier.refresh(status);
          // clear out delivered queue
          notifier.flushDeliveredIds();
          // then proceed with the caller
          callback.call(status);
        }

        @Override public void clientError(AccountStatusResponse response, int status) {
          // A client error is turned into a server error with the response message and HTTP
          // status.
          serverError(response.getMessage(), status);
        }
      });
    }
  }
}
