/*
 * Creates the fragment by reflection from the class in FRAGMENT_CLASS_EXTRA and gives it the
 * inherited merchant under the MERCHANT key. A fragment of that class already tagged, as after
 * re-creation, is kept instead. The action bar then gets a title from TITLE_ID_EXTRA, an up arrow,
 * a gradient in the merchant's colour and the merchant image. Any exception in these steps is
 * logged and the activity finishes.
 */
package com.squareup.cardcase.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.fragment.SquareFragment;
import com.squareup.logging.SquareLog;

/**
 * Hosts the fragment whose class is passed in the intent, with the action bar styled for the
 * merchant.
 */
public class MerchantDetailFragmentActivity extends MerchantThemedActivity {
  public static final String FRAGMENT_CLASS_EXTRA = "FRAGMENT_CLASS";
  public static final String TITLE_ID_EXTRA = "TITLE_ID";
  private static final String DETAIL_FRAGMENT_TAG = "detail_fragment";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Skipped when the activity is already finishing, so no fragment is built.
    if (!isFinishing()) {
      try {
        Class clazz = (Class) getIntent().getSerializableExtra(FRAGMENT_CLASS_EXTRA);
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG);

        // Replaces only when no fragment is tagged or its class differs. A missing class extra
        // makes clazz null, and newInstance then throws, ending in the catch below.
        if (currentFragment == null || !currentFragment.getClass().equals(clazz)) {
          Bundle args = new Bundle();
          args.putSerializable("com.squareup.cardcase.ui.MERCHANT", merchant);

          // The class needs an accessible no-argument constructor and must extend SquareFragment;
          // otherwise the exception is caught and the activity finishes.
          SquareFragment fragment = (SquareFragment) clazz.newInstance();
          fragment.setArguments(args);

          getSupportFragmentManager().beginTransaction()
              .replace(android.R.id.content, fragment, DETAIL_FRAGMENT_TAG)
              .commit();
        }

        // Restyle actionbar
        int titleId = getIntent().getIntExtra(TITLE_ID_EXTRA, 0);
        actionBar.setTitle(titleId);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new MerchantColorBackground(merchant));
        loadMerchantImageIntoActionBar();
      } catch (Exception e) {
        // Every failure, including a bad class extra, ends here: the error is logged and the
        // activity closes instead of showing an empty screen.
        SquareLog.error("Unable to launch merchant detail area", e);
        finish();
      }
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        handled = true;
        break;
    }
    // Items other than home are reported as unhandled without consulting the superclass.
    return handled;
  }
}
