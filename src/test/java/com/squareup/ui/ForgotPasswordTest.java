/*
 * Checks forgot password from the login screen: the e-mail typed there is carried over to the
 * forgot-password screen, and sending closes that screen and shows the server's message as a
 * toast. LoginActivityTest.openLogin reaches the login screen from the launcher.
 */
package com.squareup.ui;

import android.app.Activity;
import android.widget.TextView;

import com.squareup.cardcase.App;
import com.squareup.core.R;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forgot password, from the login screen with the e-mail typed there. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
  @Rule public final App app = new App();

  @Test public void sendsTheEmailAndShowsTheServersMessage() throws Exception {
    // Registers the account on the fake server before its reset is asked for.
    app.server.addCustomer("pat@example.com", "password1", "Pat Buyer", true);
    Activity login = LoginActivityTest.openLogin();
    ((TextView) login.findViewById(R.id.email_field)).setText("pat@example.com");
    login.findViewById(R.id.forgot_password_link).performClick();
    // The link's click started the screen; follow creates it.
    final Activity forgot = App.follow(login);
    assertTrue(forgot.toString(), forgot instanceof ForgotPasswordActivity);
    assertEquals("pat@example.com",
        ((TextView) forgot.findViewById(R.id.email_field)).getText().toString());

    forgot.findViewById(R.id.forgot_password_send_button).performClick();
    // The screen finishing shows the send completed, and the toast is read only after that.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return forgot.isFinishing();
      }
    });
    assertEquals("We sent password reset instructions to pat@example.com.",
        ShadowToast.getTextOfLatestToast());
  }
}
