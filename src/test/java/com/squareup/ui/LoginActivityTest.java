/*
 * Reaches the login screen from the launcher through the landing screen, then checks what a wrong
 * password and missing fields produce. A wrong password is answered by the fake server and shown
 * in a dialog. Missing fields are refused on the screen itself: the sign-in button is disabled,
 * and a click anyway brings a toast. openLogin is shared with ForgotPasswordTest.
 */
package com.squareup.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.squareup.Authenticator;
import com.squareup.cardcase.App;
import com.squareup.core.R;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's refusals: a wrong password and empty fields. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  @Rule public final App app = new App();

  @Test public void wrongPasswordShowsUnknownEmailOrPassword() throws Exception {
    app.server.addCustomer("pat@example.com", "password1", "Pat Buyer", true);
    Activity login = openLogin();
    ((TextView) login.findViewById(R.id.email_field)).setText("pat@example.com");
    ((TextView) login.findViewById(R.id.password_field)).setText("password2");
    // The account was created with password1, so the server rejects this one.
    login.findViewById(R.id.sign_in_button).performClick();
    // The dialog comes after the server's reply, so its text is polled.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return App.dialogText().contains("Unknown email or password.");
      }
    });
    assertFalse(App.get(Authenticator.class).isLoggedIn());
    assertFalse(login.isFinishing());
    // Refused as bad credentials, not treated as an expired session that restarts the app.
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  @Test public void emptyFieldsAreRefused() throws Exception {
    Activity login = openLogin();
    View signIn = login.findViewById(R.id.sign_in_button);
    // Stays disabled until both fields have text.
    assertFalse(signIn.isEnabled());
    ((TextView) login.findViewById(R.id.email_field)).setText("pat@example.com");
    assertFalse(signIn.isEnabled());
    // Clicked anyway, the screen refuses with a toast and sends nothing.
    signIn.performClick();
    assertEquals("Please enter your email and password.", ShadowToast.getTextOfLatestToast());
    // Empty dialog text means no error dialog came up.
    assertEquals("", App.dialogText());

    ((TextView) login.findViewById(R.id.password_field)).setText("password1");
    assertTrue(signIn.isEnabled());
  }

  /** The launcher, then the landing screen's "sign in". */
  static Activity openLogin() throws Exception {
    Activity landing = App.follow(App.launch());
    // The landing screen's sign-in button starts the login screen.
    landing.findViewById(R.id.sign_in_button).performClick();
    Activity login = App.follow(landing);
    // The screen's toString is the failure message, naming whatever screen came up instead.
    assertTrue(login.toString(), login instanceof LoginActivity);
    return login;
  }
}
