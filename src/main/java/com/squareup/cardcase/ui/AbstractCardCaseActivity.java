/*
 * Base activity that, on creation, attaches a plugin binding the open-tab sync service when the
 * signed-in user's account can open tabs. It also starts gallery and camera activities with no
 * transition animation.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.server.User;
import com.squareup.tab.OpenTabSyncService;
import com.squareup.ui.ServiceLifecyclePlugin;
import com.squareup.ui.SquareActivity;
import com.squareup.user.Account;

/**
 * SquareActivity base class for the app's activities. Binds an OpenTabSyncService
 * when the signed-in user can open tabs.
 */
public class AbstractCardCaseActivity extends SquareActivity {
  @Inject private Authenticator authenticator;

  public AbstractCardCaseActivity() {
    super();
  }

  public AbstractCardCaseActivity(boolean requiresSessionId) {
    super(requiresSessionId);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    setOrientToHardKeyboard(false);
    super.onCreate(savedInstanceState);

    // Start the open tab sync service only for users who can open tabs.
    User user = authenticator.getUser();
    // With no user, or with an account that cannot open tabs, no plugin is added, so this activity
    // does not bind the sync service.
    if (user != null && Account.forUser(user).canOpenTab()) {
      addPlugin(new OpenTabServiceLifecyclePlugin(this));
    }
  }

  @Override protected void startGalleryActivity() {
    super.startGalleryActivity();
    // Passing zero for both animation resources turns off the enter and exit transition for the
    // activity just started.
    overridePendingTransition(0, 0);
  }

  @Override protected void startCameraActivity() {
    super.startCameraActivity();
    overridePendingTransition(0, 0);
  }

  public static class OpenTabServiceLifecyclePlugin extends ServiceLifecyclePlugin<IBinder> {
    public OpenTabServiceLifecyclePlugin(final Context context) {
      // Binds OpenTabSyncService and exposes its binder as a plain IBinder.
      super(context, OpenTabSyncService.class, IBinder.class, null);
    }
  }
}
