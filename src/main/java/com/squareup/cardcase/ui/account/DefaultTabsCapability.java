/*
 * Decides whether the signed-in user can use tabs and routes them to account editing to turn tabs
 * on. User and account are captured once at construction from the Authenticator. With no user,
 * both enable methods send the user home instead. areTabsEnabled requires a user, a non-blank
 * profile image URL, a name that differs from the email, and an active payment source.
 */
package com.squareup.cardcase.ui.account;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.server.User;
import com.squareup.ui.HomeAction;
import com.squareup.ui.SquareActivity;
import com.squareup.user.Account;
import com.squareup.util.Objects;
import com.squareup.util.Strings;

public class DefaultTabsCapability implements TabsCapability {

  /** How long before the user has to re-enter their password. */
  public static final long AUTHENTICATION_TIME_TO_LIVE = 8 * 60 * 1000;

  private final User user;
  private final Account account;
  private final HomeAction homeAction;

  @Inject public DefaultTabsCapability(Authenticator authenticator, HomeAction homeAction) {
    this.user = authenticator.getUser();
    // The account is looked up only when there is a signed-in user.
    this.account = user == null ? null : Account.forUser(user);
    this.homeAction = homeAction;
  }

  @Override public void enableTabs(Context context, EnableTabsStyle style) {
    if (user == null) {
      homeAction.goHome(context);
      return;
    }
    // onOpenTab starts the strict enable flow and onLogin the soft one; any other style throws.
    switch (style) {
      case onOpenTab:
        EditAccountActivity.startEnableTabsStrict(context);
        break;
      case onLogin:
        EditAccountActivity.startEnableTabsSoft(context);
        break;
      default:
        throw new IllegalStateException("Unknown style " + style);
    }
  }

  @Override public void enableTabsStrictForResult(SquareActivity activity, int requestCode) {
    if (user == null) {
      homeAction.goHome(activity);
      return;
    }
    activity.startActivityForResult(
        EditAccountActivity.getEnableTabsStricForResultIntent(activity), requestCode);
  }

  @Override public boolean isPasswordPromptNecessary() {
    // Example: if the last authentication was at time T, a prompt is needed only when now is after
    // T + 480,000. With no account, the result is false.
    return account != null && System.currentTimeMillis()
        > AUTHENTICATION_TIME_TO_LIVE + account.getLastAuthenticatedTimestamp();
  }

  @Override public boolean areTabsEnabled() {
    // A null user short-circuits before the other checks, which read user and account.
    return user != null && hasImage() && isNameSet() && isActivePaymentSourceSet();
  }

  @Override public boolean hasImage() {
    return !Strings.isBlank(user.getProfileImageUrl());
  }

  @Override public boolean isNameSet() {
    // A name equal to the email, as compared by Objects.equal, counts as not set.
    return user != null && !Objects.equal(user.getName(), user.getEmail());
  }

  @Override public boolean isActivePaymentSourceSet() {
    return account.getActivePaymentSource() != null;
  }
}
