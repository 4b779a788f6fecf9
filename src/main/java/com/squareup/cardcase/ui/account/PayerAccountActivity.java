/*
 * Shows the signed-in payer's account: name, photo, active payment card or an add-card prompt, an
 * incentive with its expiry, and a list of FAQ links. onCreate checks for a user, sets up list
 * navigation in the action bar and wires the views. onResume registers for image updates,
 * refreshes the authenticator and fills the views through updateUserInfo. FAQs are requested both
 * from a disk cache and from the server, and both requests report to one FaqResponseCallback,
 * which rebuilds the list and writes the response to a static cache file. Leaving by back, home or
 * the navigation list sets the chosen navigation position as the result code.
 */
package com.squareup.cardcase.ui.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.squareup.Authenticator;
import com.squareup.Card;
import com.squareup.CompletionListener;
import com.squareup.Data;
import com.squareup.ErrorLoggingCallback;
import com.squareup.card.CardBrandResources;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.AbstractCardCaseActivity;
import com.squareup.cardcase.ui.PaymentsMadeActivity;
import com.squareup.cardcase.ui.adapter.PayViewModeAdapter;
import com.squareup.common.CardBrands;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.JsonFile;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.request.Resourcer;
import com.squareup.server.User;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.FaqResponse;
import com.squareup.server.account.Incentive;
import com.squareup.server.account.PaymentSource;
import com.squareup.server.cardcase.Faq;
import com.squareup.ui.ConfirmSignOutDialog;
import com.squareup.user.Account;
import com.squareup.user.UserImage;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import retrofit.core.Callback;

/** Shows a logged in payer account */
public class PayerAccountActivity extends AbstractCardCaseActivity
    implements UserImage.Listener, ConfirmSignOutDialog.Listener {

  /**
   * Supplies the current user and the login state, and performs refresh and log-out.
   */
  @Inject private com.squareup.Authenticator authenticator;

  @Inject private UserImage userImage;

  /**
   * get() is called on each updateUserInfo, so the payment-source check is made on every update
   * rather than once per activity.
   */
  @Inject private Provider<TabsCapability> payUserStatusProvider;

  /**
   * Parent directory of the "faq-cache" file created in onCreate.
   */
  @Inject @Data private File dataDirectory;

  private FrameLayout userImageFrame;

  private ImageView userImageView;

  private TextView userImagePrompt;

  private TextView userNameView;

  private TextView userCardView;

  private TextView userPurchases;

  private TextView incentiveDisplay;

  /** Where to display customer service FAQs */
  private LinearLayout faqContainer;

  /**
   * Built on first use by getDateFormatter and reused after that.
   */
  private SimpleDateFormat incentiveDateFormat;

  /**
   * Callback of the most recent FAQ fetch; finishSignOut marks it canceled.
   */
  private FaqResponseCallback faqRequest;

  /**
   * Static so that every instance in the process, and the static FaqDiskResourcer, share one cache
   * file; FaqDiskResourcer reads it, so onCreate must have created it before a disk fetch runs.
   */
  private static JsonFile<FaqResponse> faqJsonFile;

  @Inject private AccountService accountService;

  @Inject private FaqDiskResourcer faqDiskResourcer;

  @Inject private FaqNetworkResourcer faqNetworkResourcer;

  /**
   * The photo frame and the name both open the identity editor.
   */
  private final View.OnClickListener idClickedListener = new View.OnClickListener() {
    @Override public void onClick (View v) {
      EditAccountActivity.startToEditId(PayerAccountActivity.this);
    }
  };

  private final View.OnClickListener paymentCardListener = new View.OnClickListener() {
    @Override public void onClick (View v) {
      EditAccountActivity.startToEditPayerCard(PayerAccountActivity.this);
    }
  };

  private final View.OnClickListener paymentsMadeListener = new View.OnClickListener() {
    @Override public void onClick (View v) {
      startActivity(new Intent(PayerAccountActivity.this, PaymentsMadeActivity.class));
    }
  };

  @Override protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payer_account);

    User user = authenticator.getUser();
    // With no user, the activity clears the stack and finishes with result 0 before any view field
    // is assigned.
    if (user == null) {
      resetActivityStack();
      finishAndSetMode(0);
    } else {
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      SpinnerAdapter spinnerAdapter = new PayViewModeAdapter(actionBar.getThemedContext());
      actionBar.setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {
        @Override public boolean onNavigationItemSelected (int itemPosition, long itemId) {
          // Position 3 is this screen's own entry; any other choice finishes the activity and
          // returns that position to the caller.
          if (itemPosition != 3) {
            finishAndSetMode(itemPosition);
          }
          return true;
        }
      });
      // Shows this screen as selected; because the listener ignores position 3, this does not
      // close the activity.
      actionBar.setSelectedNavigationItem(3);

      userImageFrame = (FrameLayout) findById(R.id.account_user_frame);
      userImageFrame.setOnClickListener(idClickedListener);

      userImageView = (ImageView) findById(R.id.account_user_image);

      userImagePrompt = (TextView) findById(R.id.account_user_prompt);

      userNameView = (TextView) findById(R.id.user_account_name);
      userNameView.setOnClickListener(idClickedListener);

      userCardView = (TextView) findById(R.id.user_account_card);
      userCardView.setOnClickListener(paymentCardListener);

      userPurchases = (TextView) findById(R.id.user_account_purchases);
      userPurchases.setOnClickListener(paymentsMadeListener);

      incentiveDisplay = (TextView) findViewById(R.id.incentive_display);

      faqContainer = (LinearLayout) findById(R.id.frequently_asked_questions);

      // Only create the JsonFile once (per process).
      if (faqJsonFile == null) {
        File faqFile = new File(dataDirectory, "faq-cache");
        faqJsonFile = PersistentFileFactory.getJsonFile(faqFile, FaqResponse.class);
      }
    }
  }

  /**
   * Login is checked again because it may have changed while the activity was paused; when logged
   * out, the activity finishes without setting a result. The image listener added here is removed
   * in onPause, so image updates arrive only while the activity is in the foreground.
   */
  @Override protected void onResume () {
    super.onResume();
    if (!authenticator.isLoggedIn()) {
      resetActivityStack();
      finish();
    } else {
      userImage.addListener(this);
      authenticator.refresh(this);
      updateUserInfo(authenticator.getUser());
    }
  }

  @Override protected void onPause () {
    super.onPause();

    userImage.removeListener(this);
  }

  @Override
  protected void onBackPressedHook() {
    finishAndSetMode(0);
  }

  /**
   * The result code is the navigation position; back and home both pass 0.
   */
  private void finishAndSetMode(int itemPosition) {
    setResult(itemPosition);
    finish();
  }

  @Override
  public void finish() {
    super.finish();
    // Runs on every finish, including the early exits in onCreate and onResume, so each exit fades
    // out.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Needs the views from onCreate. It runs on every resume, so each branch sets all three card
   * properties; otherwise an icon or padding from an earlier card would remain after the card is
   * removed.
   */
  private void updateUserInfo (User user) {
    TabsCapability status = payUserStatusProvider.get();
    userNameView.setText(user.getName());
    Account account = Account.forUser(user);
    if (status.isActivePaymentSourceSet()) {
      PaymentSource activePaymentSource = account.getActivePaymentSource();
      Card.Brand brand = CardBrands.brandForName(activePaymentSource.getCardBrand());
      int imageId = CardBrandResources.forBrand(brand).iconColor;
      String cardSuffix = activePaymentSource.getCardSuffix();
      userCardView.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
      userCardView.setCompoundDrawablePadding(
          getResources().getDimensionPixelSize(R.dimen.holo_gap));
      userCardView.setText(cardSuffix);
    } else {
      userCardView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      userCardView.setCompoundDrawablePadding(0);
      userCardView.setText(R.string.add_payment_card_title);
    }

    Incentive incentive = account.getIncentive();

    // Shown only when both the incentive and its expiry exist. The first line is bold HTML
    // followed by a break, and the second line places the formatted expiry in a string resource.
    if (incentive != null && incentive.getExpiresAt() != null) {
      incentiveDisplay.setVisibility(View.VISIBLE);
      String expiryDate = getDateFormatter().format(incentive.getExpiresAt());
      String incentiveFirstLine = "<b>" + getString(R.string.account_incentive_description_1) + "</b>"
          + "<br>";
      String incentiveText = getString(R.string.account_incentive_description_2, expiryDate);
      incentiveDisplay.setText(Html.fromHtml(incentiveFirstLine + incentiveText));
    } else {
      incentiveDisplay.setVisibility(View.GONE);
    }

    // Disk and network results both go to the same new callback, so whichever response arrives
    // second replaces the list built from the first.
    faqRequest = new FaqResponseCallback();
    faqDiskResourcer.get(faqRequest);
    faqNetworkResourcer.get(faqRequest);
  }

  /**
   * Uses a pattern from a string resource; one formatter is cached per activity instance.
   */
  private DateFormat getDateFormatter() {
    if (incentiveDateFormat == null) {
      incentiveDateFormat =
          new SimpleDateFormat(getString(R.string.account_incentive_date_format));
    }
    return incentiveDateFormat;
  }

  @Override public boolean onCreateOptionsMenu (Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.payer_account_menu, menu);

    return true;
  }

  @Override
  public void finishSignOut() {
    // Set before logging out so that a FAQ response arriving later neither rebuilds the views nor
    // rewrites the cache; the stack is reset only after log-out completes.
    faqRequest.canceled = true;
    authenticator.logOut(new CompletionListener() {
      @Override
      public void onCompleted() {
        resetActivityStack();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;

    // Sign-out only shows a confirmation dialog here; the sign-out itself happens in
    // finishSignOut, this activity's dialog listener method.
    if (menuItem.getItemId() == R.id.sign_out) {
      new ConfirmSignOutDialog()
          .show(getSupportFragmentManager(), "confirmSignOut");
    } else if (menuItem.getItemId() == android.R.id.home) {
      finishAndSetMode(0);
    } else {
      handled = super.onOptionsItemSelected(menuItem);
    }
    return handled;
  }

  @Override protected String getImageBrowseAnalyticsPrefix () {
    return "identity";
  }

  /**
   * When an image arrives, the prompt is hidden, the bitmap is shown and a badge overlay is drawn
   * over the frame.
   */
  @Override public void onUserImageUpdated (Bitmap bitmap) {
    userImagePrompt.setVisibility(View.GONE);
    userImageView.setImageBitmap(bitmap);
    userImageFrame.setForeground(getResources().getDrawable(R.drawable.quickcontact_badge_overlay_light));
  }

  /** Request to fetch FAQ responses from disk */
  @Singleton private static class FaqDiskResourcer extends Resourcer<FaqResponse> {
    /**
     * Reads the shared cache file and forwards either the stored FaqResponse or the read error to
     * the Resourcer callback.
     */
    @Inject public FaqDiskResourcer (final AccountService service) {
      super(new Resourcer.Caller<FaqResponse>() {
        @Override public void callServer (final Callback<FaqResponse> callback) {
          faqJsonFile.get(new AsyncCallback<FaqResponse>() {
            @Override public void onSuccess (FaqResponse result) {
              callback.call(result);
            }

            @Override public void onError (Throwable error) {
              callback.unexpectedError(error);
            }
          });
        }
      });
    }
  }

  /** Request to fetch FAQ responses from the server */
  @Singleton private static class FaqNetworkResourcer extends Resourcer<FaqResponse> {
    @Inject public FaqNetworkResourcer (final AccountService service) {
      super(new Resourcer.Caller<FaqResponse>() {
        @Override public void callServer (final Callback<FaqResponse> callback) {
          // Asks AccountService for the "card_case" FAQ set.
          service.getFaq("card_case", callback);
        }
      });
    }
  }

  /**
   * Adds <code>Faq</code> objects to list and writes to disk, if appropriate.
   * Checks if request was canceled so won't update view after user is signed out.
   */
  private class FaqResponseCallback extends ErrorLoggingCallback<FaqResponse> {
    /**
     * Set only by finishSignOut; call() ignores every response once it is true.
     */
    boolean canceled = false;

    public FaqResponseCallback() {
      super("Fetch FAQs");
    }

    /**
     * A null response logs a warning and leaves the list unchanged. A non-null response clears the
     * container even when it has no FAQs, so an empty response removes the old items. Each FAQ
     * becomes an inflated TextView that opens its URL in a browser. The response is then saved to
     * the cache, including a response that was itself read from the cache.
     */
    @Override public void call (FaqResponse response) {
      if (!canceled) {
        if (response != null) {
          List<Faq> faqs = response.getFaqs();

          faqContainer.removeAllViews();

          if (faqs != null && !faqs.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(PayerAccountActivity.this);

            for (Faq faq : faqs) {
              TextView item = (TextView) inflater.inflate(R.layout.payer_account_faq, null);
              item.setText(faq.getTitle());
              item.setOnClickListener(new OnClickBrowserLauncher(faq.getUrl()));
              faqContainer.addView(item);
            }
          }

          faqJsonFile.set(response, null);
        } else {
          SquareLog.warning("Null response to FAQ request.");
        }
      }
    }
  }
}
