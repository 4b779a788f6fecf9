/*
 * Builds the signed-out landing screen. It scales a background, a phone image and a logo to the
 * display, pans the background, and on large screens slides the phone into place. At the same time
 * a loader fetches an incentive token. Create Account starts signup at once if that load has
 * finished; otherwise it shows a loading dialog, and onLoadFinished dismisses the dialog and
 * continues to signup. A background thread scans the data directory and colors the Create Account
 * text blue when no "merchant-" folders exist.
 */
package com.squareup.cardcase.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import com.google.inject.Inject;
import com.squareup.Data;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.loader.ShowIncentiveLoader;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.logging.SquareLog;
import com.squareup.server.account.AccountService;
import com.squareup.ui.Bitmaps;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.LoginActivity;
import com.squareup.ui.ManagedDialog;

import java.io.File;
import java.io.FilenameFilter;

public class CardCaseLandingActivity extends AbstractCardCaseActivity implements
    LoaderManager.LoaderCallbacks<String> {

  private static final int INCENTIVE_LOADER_ID = 1515; // palindrome
  private static final float LOGO_PERCENTAGE_OF_SMALLEST_WIDTH = 0.12f;
  private static final float FOREGROUND_TOP_LEFT_PADDING_PERCENTAGE = 0.15f;
  private static final float FOREGROUND_TRANSLATION_PERCENTAGE = 0.05f;

  @Inject private CoreWorkflow workflow;
  @Inject private AccountService accountService;
  @Inject @Data private File dataDirectory;

  private ManagedDialog waitingForIncentiveStatus;
  private Button createAccountButton;
  private boolean loadedIncentiveInfo;
  private String incentiveToken;

  public CardCaseLandingActivity() {
    super(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.card_case_landing);

    final Resources res = getResources();
    final DisplayMetrics dm = res.getDisplayMetrics();
    final int animLen = res.getInteger(R.integer.landing_animation_length);
    // Only Gingerbread or later with at least 400 px of width and 800 px of height counts as
    // large, and only then is the phone slide run. A 480x800 screen qualifies; a 480x854 screen on
    // an older SDK does not.
    final boolean isLargeScreen =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            && dm.widthPixels >= 400 && dm.heightPixels >= 800;

    // Center-crop the background to the screen and pan it across the extra width.
    final DumbImageView landingBackground = (DumbImageView) findViewById(R.id.landing_background);
    final Bitmap bgSized = resizeBgToFitScreen(Bitmaps.getBitmap(res, R.drawable.landing_background), dm);
    landingBackground.setImageBitmap(bgSized);
    // The center-crop scaling makes the bitmap at least as wide as the screen, so this is half of
    // the extra width. For example, a 1000x600 image on a 480x800 screen scales by 1.333 to about
    // 1333 px wide, giving (1333 - 480) / 2 = 426.
    final int panTo = (bgSized.getWidth() - dm.widthPixels) / 2;
    final BackgroundPanAnimation pan = new BackgroundPanAnimation(landingBackground, panTo);
    pan.setDuration(animLen);
    landingBackground.startAnimation(pan);

    DumbImageView landingPhone = (DumbImageView) findViewById(R.id.landing_phone);
    final Bitmap phoneSized = resizeFgToFitScreen(Bitmaps.getBitmap(res, R.drawable.landing_phone), dm);
    landingPhone.setImageBitmap(phoneSized);

    if (isLargeScreen) {
      // Move the front image <percentage> of the screen to simulate a 3D effect.
      final float phoneDx = dm.widthPixels * FOREGROUND_TRANSLATION_PERCENTAGE;
      final float phoneDy = dm.heightPixels * FOREGROUND_TRANSLATION_PERCENTAGE;
      
      final CreepyHandAnimation foregroundMove = new CreepyHandAnimation(landingPhone, phoneDx, phoneDy);
      foregroundMove.setDuration(animLen);
      landingPhone.startAnimation(foregroundMove);
    }

    final DumbImageView landingLogo = (DumbImageView) findViewById(R.id.landing_logo);
    final Bitmap logoSized = resizeLogoForScreen(Bitmaps.getBitmap(res, R.drawable.landing_logo), dm);
    landingLogo.setImageBitmap(logoSized);

    createAccountButton = (Button) findViewById(R.id.create_account_button);
    createAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // onLoadFinished sets this flag. Until then the tap only opens the dialog, and the signup
        // starts later from onLoadFinished if the dialog is still showing.
        if (loadedIncentiveInfo) {
          launchSignup();
        } else {
          waitingForIncentiveStatus.show();
        }
      }
    });

    findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        startActivity(new Intent(CardCaseLandingActivity.this, LoginActivity.class));
      }
    });

    updateSignupTextColor();

    LoaderManager loaderMgr = getSupportLoaderManager();
    if (loaderMgr != null) {
      // restartLoader drops any earlier loader with this id, so every onCreate fetches a fresh
      // token; this activity receives the callbacks.
      loaderMgr.restartLoader(INCENTIVE_LOADER_ID, null, this);
    }

    waitingForIncentiveStatus = manage(new WaitingForIncentiveStatusFactory());
  }

  private void launchSignup() {
    workflow.afterRequestSignup(this, LoginActivity.LAST_LOGIN_EMAIL, incentiveToken);
  }

  @Override protected void onBackPressedHook() {
    workflow.afterMainActivityBack(this);
  }

  @Override protected void onStop() {
    super.onStop();

    // The static email handed to signup in launchSignup is reset when the screen stops, so a value
    // set earlier does not carry into a later signup started here.
    LoginActivity.LAST_LOGIN_EMAIL = "";
  }

  private void updateSignupTextColor() {
    // The directory listing runs off the main thread, and only the button update is posted back to
    // the UI thread, because views may only be touched there.
    new Thread(new Runnable() {
      @Override public void run() {
        final String[] userFolders = dataDirectory.list(new FilenameFilter() {
          @Override public boolean accept(File file, String s) {
            return s.startsWith("merchant-");
          }
        });

        runOnUiThread(new Runnable() {
          @Override public void run() {
            if (userFolders.length == 0) {
              createAccountButton.setTextColor(
                  getResources().getColorStateList(R.color.landing_button_blue_text_selector));
            }
          }
        });
      }
    }).start();
  }

  private static Bitmap resizeBgToFitScreen(Bitmap original, DisplayMetrics dm) {
    final int imgWidth = original.getWidth();
    final int imgHeight = original.getHeight();

    final float scale = getCenterCropScale(imgWidth, imgHeight, dm.widthPixels, dm.heightPixels);

    return Bitmaps.performSimpleScale(original, scale);
  }

  private static Bitmap resizeFgToFitScreen(Bitmap original, DisplayMetrics dm) {
    // Accommodate for layout padding and for the translation upward.
    final float scale = (float) dm.heightPixels / (original.getHeight() * (1 + FOREGROUND_TOP_LEFT_PADDING_PERCENTAGE));
    return Bitmaps.performSimpleScale(original, scale);
  }

  private static Bitmap resizeLogoForScreen(Bitmap original, DisplayMetrics dm) {
    // The logo width is 12% of the shorter screen side. On a 480x800 screen that is 57.6 px, and
    // the height scales by the same factor.
    final float desiredLogoWidth = (dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels)
        * LOGO_PERCENTAGE_OF_SMALLEST_WIDTH;
    final float scale = desiredLogoWidth / original.getWidth();
    return Bitmaps.performSimpleScale(original, scale);
  }

  // Determine the smallest scale we can apply to the given dimensions such that the scaled
  // dimensions still entirely encompass the screen.
  static float getCenterCropScale(int imageWidth, int imageHeight, int destWidth, int destHeight) {
    final float sourceAR = (float) imageHeight / (float) imageWidth;
    final float screenAR = (float) destHeight / (float) destWidth;

    // Comparing height/width ratios picks the side that must fill the screen exactly while the
    // other side overflows. For a 1000x600 image (ratio 0.6) on a 480x800 screen (ratio 1.667) the
    // heights are used: 800/600 = 1.333.
    if (sourceAR < screenAR) {
      // The image AR is less than the screen AR, so choose the heights.
      return (float) destHeight / (float) imageHeight;
    } else {
      // The image AR is greater than the screen AR, so choose the widths.
      return (float) destWidth / (float) imageWidth;
    }
  }

  @Override public Loader<String> onCreateLoader(int loaderId, Bundle arg1) {
    Loader<String> loader = null;
    switch (loaderId) {
      case INCENTIVE_LOADER_ID:
        loader = new ShowIncentiveLoader(getActivity(), accountService);
        break;
      // Unknown ids are only logged, and null is returned for them.
      default:
        SquareLog.warning("Unknown loader: %d", loaderId);
    }

    return loader;
  }

  @Override public void onLoadFinished(Loader<String> loader, String token) {
    loadedIncentiveInfo = true;
    incentiveToken = token;

    // A showing dialog means the user already tapped Create Account while the token was loading,
    // so the signup they asked for proceeds now with the token.
    if (waitingForIncentiveStatus.isShowing()) {
      waitingForIncentiveStatus.dismiss();
      launchSignup();
    }
  }

  @Override public void onLoaderReset(Loader<String> loader) {
    // Nothing
  }

  private class WaitingForIncentiveStatusFactory implements DialogFactory {
    @Override public Dialog newDialog(ManagedDialog managedDialog) {
      return new HoloAlertDialog.Builder(CardCaseLandingActivity.this)
          .setTitle(R.string.loading)
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              waitingForIncentiveStatus.dismiss();
            }
          }).create();
    }
  }

  private static class BackgroundPanAnimation extends Animation {
    private final DumbImageView view;
    private final float fromXDelta;

    public BackgroundPanAnimation(DumbImageView view, float dx) {
      this.view = view;
      // The offset starts at 0 and moves linearly to -dx as interpolatedTime goes from 0 to 1,
      // sliding the background left by dx.
      this.fromXDelta = -dx;
    }

    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
      final float deltaX = fromXDelta * interpolatedTime;
      view.setLeftAndTop(deltaX, 0);
    }
  }

  private static class CreepyHandAnimation extends Animation {
    private final DumbImageView view;
    private final float fromX;
    private final float fromY;

    public CreepyHandAnimation(DumbImageView view, float dx, float dy) {
      this.view = view;
      this.fromX = dx;
      this.fromY = dy;
    }

    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
      // The offset starts at (dx, dy) and shrinks to (0, 0), so the phone settles at its layout
      // position. At halfway on a 480x800 screen it sits at (12, 20) px.
      final float deltaX = fromX * (1f - interpolatedTime);
      final float deltaY = fromY * (1f - interpolatedTime);
      view.setLeftAndTop(deltaX, deltaY);
    }
  }
}
