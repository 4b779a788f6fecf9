package com.squareup.cardcase;

import android.app.Activity;

import com.squareup.cardcase.ui.PayHomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Rule public final App app = new App();

  @Test public void logInReachesPayHome() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    assertTrue(home.toString(), home instanceof PayHomeActivity);
  }
}
