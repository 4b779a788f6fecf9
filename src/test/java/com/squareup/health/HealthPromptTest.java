/*
 * Simulates a full disk and checks how the app responds. The session file is replaced by a link to
 * /dev/full, so the next session save fails with an out-of-space error. The test then waits for
 * HealthMonitor to flag the problem, finds the PromptActivity intent among the started activities,
 * checks the error the app logged to the server, follows the reinstall prompt to the market
 * intent, and confirms other screens no longer open. awaitEntry polls the server log for an entry
 * of a given category.
 */
package com.squareup.health;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.Intents;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.ui.PromptActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import backend.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HealthPromptTest {
  @Rule public final App app = new App();

  @Test public void fullDiskPromptsToReinstallAndHoldsBackScreens() throws Exception {
    app.signIn("pat@example.com", true);
    Application application = RuntimeEnvironment.getApplication();
    // The disk fills up: the session file now sits on a device that takes no more bytes.
    File session = new File(application.getFilesDir(), "session.json");
    App.settle(1000); // pay home's account refresh saves the session first
    File link = new File(application.getFilesDir(), "full");
    // Writes to /dev/full fail with ENOSPC, "No space left on device", which the log check below
    // expects.
    Files.createSymbolicLink(link.toPath(), Paths.get("/dev/full"));
    // Renaming the link over session.json in one atomic step replaces the file, so later writes to
    // that path go to /dev/full.
    Files.move(link.toPath(), session.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
    // The device has a market app.
    Intent market = Intents.getMarketIntent(application);
    // A market app registered for the market intent lets the reinstall button resolve to it.
    ResolveInfo marketApp = new ResolveInfo();
    marketApp.activityInfo = new ActivityInfo();
    marketApp.activityInfo.packageName = "market.app";
    marketApp.activityInfo.name = "Market";
    shadowOf(application.getPackageManager()).addResolveInfoForIntent(market, marketApp);

    // Back in the app, pay home refreshes the account and saves the session.
    final Activity home = App.follow(App.launch());
    final HealthMonitor monitor = App.get(HealthMonitor.class);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return monitor.isFilesystemIssuePresent();
      }
    });
    // Other activities can be started first, so intents are taken in order until the prompt's
    // turns up.
    Intent promptIntent = shadowOf(application).getNextStartedActivity();
    while (!PromptActivity.class.getName().equals(promptIntent.getComponent().getClassName())) {
      promptIntent = shadowOf(application).getNextStartedActivity();
    }
    StandInServer.LogEntry entry = awaitEntry("filesystem-error");
    assertTrue(entry.body, entry.body.contains("No space left on device"));
    // The logged error names the session file's full path.
    assertTrue(entry.body, entry.body.contains(session.getAbsolutePath()));

    // Robolectric only records started intents, so the prompt is built from the captured intent.
    Activity prompt = Robolectric.buildActivity(PromptActivity.class, promptIntent).setup().get();
    String appName = prompt.getString(R.string.application_label);
    assertEquals(prompt.getString(R.string.filesystem_error_title, appName),
        ((TextView) prompt.findViewById(R.id.prompt_heading)).getText().toString());
    Button reinstall = (Button) prompt.findViewById(R.id.yes_button);
    assertEquals(prompt.getString(R.string.filesystem_error_button),
        reinstall.getText().toString());
    reinstall.performClick();
    // Reinstall opens the same data as the market intent registered above.
    assertEquals(market.getData(), shadowOf(prompt).getNextStartedActivity().getData());
    assertEquals(prompt.getString(R.string.filesystem_error_toast, appName),
        ShadowToast.getTextOfLatestToast());

    // Other screens no longer open.
    App.tapFirstMerchant(home);
    // Null means the tap on the shop started nothing.
    assertNull(shadowOf(home).getNextStartedActivity());
  }

  private StandInServer.LogEntry awaitEntry(final String category) throws Exception {
    // The one-slot array lets the anonymous Callable store a result that the method returns after
    // the wait.
    final StandInServer.LogEntry[] found = {null};
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        for (StandInServer.LogEntry entry : app.server.logEntries()) {
          // Every poll scans the whole log, and the last matching entry wins.
          if (category.equals(entry.category)) found[0] = entry;
        }
        return found[0] != null;
      }
    });
    return found[0];
  }
}
