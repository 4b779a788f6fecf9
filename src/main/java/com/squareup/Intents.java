/*
 * Static helpers for starting activities. launchBrowser asks isIntentAvailable whether any
 * activity can view the URL and falls back to showing the URL in a dialog or toast when none can;
 * the other helpers build or send intents directly.
 */
package com.squareup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.squareup.core.R;
import com.squareup.logging.SquareLog;
import com.squareup.ui.VisitUrlDialog;

import java.util.List;

public class Intents {
  public static final String EXTRA_EXIT_APP = "com.squareup.EXIT_APP";
  public static final String EXTRA_LOGOUT = "com.squareup.LOGOUT";

  public static final String SQUARE_SUPPORT_ON_THE_WEB = "https://support.example/help";

  public static void launchBrowser(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

    if (isIntentAvailable(intent, context)) {
      context.startActivity(intent);
      // Zero enter and exit animations make the switch to the viewer immediate.
      if (context instanceof Activity) {
        ((Activity) context).overridePendingTransition(0, 0);
      }
    } else if (context instanceof FragmentActivity) {
      // Reached only when nothing resolves the URL; a FragmentActivity shows the URL in a dialog,
      // and any other context falls through to a toast.
      FragmentActivity fa = (FragmentActivity) context;
      VisitUrlDialog dialog = VisitUrlDialog.create(url);
      dialog.show(fa.getSupportFragmentManager(), "url");
    } else {
      Toast message = Toast.makeText(context, context.getString(R.string.please_visit_url, url), 0);
      message.show();
    }
  }

  public static boolean isIntentAvailable(Intent intent, Context context) {
    PackageManager packageManager = context.getPackageManager();
    // MATCH_DEFAULT_ONLY limits results to activities in the DEFAULT category, which startActivity
    // needs for implicit intents, so an empty list means starting it would fail.
    List<ResolveInfo> list =
        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return !list.isEmpty();
  }

  /**
   * Ends the current activity and navigates to a new one in such a way that the user can't
   * navigate back to the first one.
   */
  public static void finishAndForward(Activity from,
      Class<? extends Activity> toActivity) {
    SquareLog.debug("Navigating to %s", toActivity.getName());
    Intent intent = new Intent(from, toActivity);
    // FORWARD_RESULT hands any pending result request from the old activity to the new one;
    // finishing afterwards removes the old one from the back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    from.startActivity(intent);
    from.finish();
  }

  public static Intent getMarketIntent(Context context) {
    String packageName = context.getApplicationInfo().packageName;
    Uri marketUri = Uri.parse("market://details?id=" + packageName);
    return new Intent(Intent.ACTION_VIEW, marketUri);
  }
}
