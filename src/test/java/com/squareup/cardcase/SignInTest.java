package com.squareup.cardcase;

import android.app.Activity;
import android.widget.TextView;

import com.squareup.Authenticator;
import com.squareup.cardcase.ui.PayHomeActivity;
import com.squareup.cardcase.ui.account.EditAccountActivity;
import com.squareup.widgets.SafeViewFlipper;

import java.util.concurrent.Callable;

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
    app.server.addCustomer("pat@example.com", "password1", "Pat Buyer", false);
    Activity landing = App.follow(App.launch());
    landing.findViewById(R.id.sign_in_button).performClick();
    Activity login = App.follow(landing);
    ((TextView) login.findViewById(R.id.email_field)).setText("pat@example.com");
    ((TextView) login.findViewById(R.id.password_field)).setText("password1");
    login.findViewById(R.id.sign_in_button).performClick();
    final Authenticator authenticator = App.get(Authenticator.class);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return authenticator.isLoggedIn();
      }
    });
    Activity edit = App.follow(login);
    assertTrue(edit.toString(), edit instanceof EditAccountActivity);
    SafeViewFlipper steps = (SafeViewFlipper) edit.findViewById(R.id.account_flipper);
    assertEquals(R.id.account_your_id, steps.getCurrentView().getId());
  }
}
