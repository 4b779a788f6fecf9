/*
 * Signs in through the real launcher, landing and login screens against the StandInServer and
 * checks where each account lands. An account ready for tabs reaches pay home. One that is not
 * ready opens the account editor on the your-id step.
 */
package com.squareup.cardcase;

import android.app.Activity;

import com.squareup.cardcase.ui.PayHomeActivity;
import com.squareup.cardcase.ui.account.EditAccountActivity;
import com.squareup.widgets.SafeViewFlipper;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Rule public final App app = new App();

  @Test public void logInReachesPayHome() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    assertTrue(home.toString(), home instanceof PayHomeActivity);
  }

  @Test public void logInWithoutPhotoOrCardAsksToEnableTabs() throws Exception {
    Activity edit = app.signIn("pat@example.com", false);
    assertTrue(edit.toString(), edit instanceof EditAccountActivity);
    SafeViewFlipper steps = (SafeViewFlipper) edit.findViewById(R.id.account_flipper);
    // The id of the flipper's current child names the wizard step on screen.
    assertEquals(R.id.account_your_id, steps.getCurrentView().getId());
  }
}
