/*
 * Reports whether tabs are enabled and whether the account has an image, a name, an active payment
 * source or needs a password prompt, and offers calls to enable tabs; Guice injects
 * DefaultTabsCapability unless bound otherwise.
 */
package com.squareup.cardcase.ui.account;

import android.content.Context;

import com.google.inject.ImplementedBy;
import com.squareup.ui.SquareActivity;

/**
 * Abstract store data necessary to provide payments-related account info
 */
@ImplementedBy(DefaultTabsCapability.class)
public interface TabsCapability {

  boolean areTabsEnabled();

  void enableTabs(Context context, EnableTabsStyle style);

  void enableTabsStrictForResult(SquareActivity activity, int requestCode);

  boolean hasImage();

  boolean isActivePaymentSourceSet();

  boolean isNameSet();

  boolean isPasswordPromptNecessary();

  enum EnableTabsStyle {
    onOpenTab,
    onLogin;
  }
}
