/*
 * Invisible routing activity that decides, on each resume, where the app goes next. An exit
 * request finishes it at once. A logout request or a logged-out state goes to the landing screen.
 * Otherwise the first intent interceptor that accepts the intent gets a stack of pay home plus its
 * generated intent, and pay home is the fallback. The static helpers reach this activity either
 * directly or through the StartRootActivity trampoline, with extras that steer this routing.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.cardcase.R;
import com.squareup.cardcase.handler.IntentInterceptor;
import com.squareup.logging.SquareLog;

import java.util.List;

/**
 * An empty activity that routes to the next activity on resume: the landing screen when logged
 * out, the target of an intent interceptor, or the pay home screen.
 */
public class RootActivity extends AbstractCardCaseActivity {
  @Inject private Authenticator authenticator;
  @Inject private List<IntentInterceptor> handlers;

  public RootActivity() {
    super(false);
  }
  public static final String EXTRA_NEXT_INTENT = "next_intent";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SquareLog.debug("RootActivity.onCreate()");
  }

  @Override protected void onNewIntent(Intent intent) {
    // Storing the new intent makes the next onResume route on the latest request instead of the
    // first one.
    setIntent(intent);
  }

  @Override protected void onResume() {
    super.onResume();

    SquareLog.debug("RootActivity.onResume(), getCallingActivity() = %s", getCallingActivity());

    // The exit check runs first, so an exit request never starts another screen.
    if (!finishIfExiting()) {
      startNextActivity();
    }
  }

  /**
   * Finishes the caller with a result, then clears the task back to this activity with the exit
   * flag set, so onResume finishes it too. FORWARD_RESULT passes any pending result on through.
   */
  public static void exitWithResult(Activity caller, int result) {
    caller.setResult(result);
    caller.finish();

    final Intent intent = new Intent(caller, RootActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

    intent.putExtra("com.squareup.EXIT_APP", true);
    caller.startActivity(intent);
    caller.overridePendingTransition(0, android.R.anim.fade_out);
  }

  public static void logout(Context caller) {
    // Guard against case where caller is Application instance.
    boolean isActivity = caller instanceof Activity;

    Intent intent = new Intent(caller, StartRootActivity.class);

    // A context that is not an activity, such as the Application, cannot start an activity without
    // NEW_TASK.
    if (!isActivity) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // startNextActivity reads this flag and sends the user to the landing screen.
    intent.putExtra("com.squareup.LOGOUT", true);
    caller.startActivity(intent);
    if (isActivity) {
      ((Activity) caller).overridePendingTransition(0, android.R.anim.fade_out);
    }
  }

  /** Reset the app stack, landing on RootActivity. */
  public static void reset(Context caller) {
    // No extras are set, so the root routes as if it were opened fresh.
    Intent intent = new Intent(caller, StartRootActivity.class);
    caller.startActivity(intent);
    if (caller instanceof Activity) {
      ((Activity) caller).overridePendingTransition(0, android.R.anim.fade_out);
    }
  }

  private void startNextActivity() {
    Intent intent = getIntent();

    boolean isGoingToLogin = intent.getBooleanExtra("com.squareup.LOGOUT", false);
    SquareLog.debug("RootActivity %s = %b", "com.squareup.LOGOUT", isGoingToLogin);

    if (isGoingToLogin || !authenticator.isLoggedIn()) {
      // The logout flag is removed so that a later resume of the same intent does not send the
      // user to landing again.
      intent.removeExtra("com.squareup.LOGOUT");
      setIntent(intent);
      start(CardCaseLandingActivity.class);
      return;
    }

    // Interceptors are tried in list order, and only the first one that accepts the intent is
    // used. Its stack puts pay home beneath the generated intent, so Back lands on pay home.
    for(IntentInterceptor handler : handlers){
      if(handler.canHandleIntent(this, intent)){
        Intent next = handler.generateIntent(this, intent);

        TaskStackBuilder stackBuilder = TaskStackBuilder.from(this)
            .addParentStack(this)
            .addNextIntent(new Intent(this, PayHomeActivity.class))
            .addNextIntent(next);

        // The intent is cleared before the stack starts, so a later resume of this activity falls
        // through to pay home instead of routing again.
        handler.clearIntent(intent);

        stackBuilder.startActivities();
        overridePendingTransition(R.anim.core_slide_in_from_top, 0);
        return;
      }
    }
    start(PayHomeActivity.class);
  }

  /**
   * Finishes without showing anything if the current intent asks to exit the app.
   */
  private boolean finishIfExiting() {
    if (getIntent().getBooleanExtra("com.squareup.EXIT_APP", false)) {
      SquareLog.debug("RootActivity finishing because %s = true.", "com.squareup.EXIT_APP");
      finish();
      overridePendingTransition(0, 0);
      return true;
    }
    return false;
  }

  /**
   * Copies the current extras and data URI into the next screen, with FORWARD_RESULT so that
   * screen answers this activity's caller.
   */
  private void start(Class<?> to) {
    Intent intent = new Intent(this, to);
    intent.putExtras(getIntent());
    intent.setData(getIntent().getData());
    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    startActivity(intent);
    overridePendingTransition(android.R.anim.fade_in, 0);
  }

  /**
   * Trampoline that relaunches RootActivity with its own extras and finishes right away. Both
   * onCreate and onResume call it.
   */
  public static final class StartRootActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      startRootActivity();
    }

    @Override protected void onResume() {
      super.onResume();
      startRootActivity();
    }

    private void startRootActivity() {
      Intent intent = new Intent(this, RootActivity.class);
      // CLEAR_TOP removes every activity above an existing RootActivity in the task.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      intent.putExtras(getIntent());
      startActivity(intent);
      overridePendingTransition(0, 0);
      finish();
    }
  }
}
