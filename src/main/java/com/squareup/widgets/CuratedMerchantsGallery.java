/*
 * Shows curated merchants as swipeable pages in a ViewPager whose height follows its width, and
 * auto-advances through them in a back-and-forth sweep. setCuratedMerchants starts one
 * curated-image fetch per merchant. Each successful fetch builds a page, appends it, refreshes the
 * pager and the parent list adapter, then fetches a small overlay image for that page.
 * Auto-advance runs only while resumed and at least one page exists, and it pauses while a finger
 * is down. The bitmap providers and parent adapter must be set before fetched bitmaps arrive;
 * location and favorites changes are pushed to every existing page.
 */
package com.squareup.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.CountDownTimer;
import android.support.v4.view.SquarePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.logging.SquareLog;
import com.squareup.server.CuratedImage;
import com.squareup.server.User;

import java.util.ArrayList;
import java.util.List;

public class CuratedMerchantsGallery extends FrameLayout {

  public static class Factory {
    /**
     * Wires in the location, click listener and the curated and merchant-list bitmap caches; the
     * parent adapter is not set here and must still be supplied through setParentAdapter.
     */
    public CuratedMerchantsGallery create(Context context, Location location,
      Listener listener, CardCaseBitmaps bitmaps) {
      CuratedMerchantsGallery curatedMerchantsGallery = new CuratedMerchantsGallery(context);
      curatedMerchantsGallery.setLocation(location);
      curatedMerchantsGallery.setListener(listener);
      curatedMerchantsGallery.setBitmapProviders(bitmaps.getCuratedCache(), bitmaps.getMerchantListCache());
      return curatedMerchantsGallery;
    }
  }

  public CuratedMerchantsGallery(Context context) {
    // The pager and adapter come from field initializers, which run after super(context), so
    // getContext() already works there; the adapter starts empty until bitmaps arrive.
    super(context);
    viewPager.setAdapter(adapter);
    addView(viewPager);
  }

  public void onResume() {
    // resumed gates auto-advance: startAutoAdvancing does nothing and a pending timer round stops
    // itself while it is false.
    resumed = true;
    startAutoAdvancing();
  }

  public void onPause() {
    resumed = false;
    stopAutoAdvancing();
  }

  public interface Listener {
    void onCuratedMerchantClicked(User merchant);
  }

  /**
   * Milliseconds between automatic page changes, used as both the timer length and its tick
   * interval.
   */
  private static final int AUTO_ADVANCE_PERIOD = 6500;
  private final ViewPager viewPager = new ViewPager(getContext());
  private final CuratedPagerAdapter adapter = new CuratedPagerAdapter();
  private Location location;
  /**
   * Default no-op listener lets page clicks be delivered before setListener is called.
   */
  private Listener listener = new Listener() {
    @Override public void onCuratedMerchantClicked(User merchant) {
      // No-op.
    }
  };
  /**
   * True while the auto-advance timer is counting, so start cannot restart a running timer and
   * stop does not cancel an idle one.
   */
  private boolean advancing;
  private BitmapFetcher curatedBitmapSource;
  private BitmapFetcher listBitmapSource;
  /**
   * Notified after each page is added; it is called with no null check, so it must be set before
   * the first curated bitmap arrives.
   */
  private BaseAdapter parentAdapter;
  private boolean resumed;
  private CardCaseMerchants favorites;

  public void setFavorites(CardCaseMerchants favorites) {
    // Stored first so pages built later read it in createCuratedMerchantView, then pushed to the
    // pages that already exist.
    this.favorites = favorites;
    adapter.setFavorites(favorites);
  }

  private class CuratedPagerAdapter extends SquarePagerAdapter {
    /**
     * Pages in the order their curated bitmaps arrived; pager positions index directly into this
     * list.
     */
    private final List<CuratedMerchantView> views = new ArrayList<CuratedMerchantView>();

    private CuratedMerchantView createCuratedMerchantView(final User curatedMerchant) {
      final CuratedMerchantView merchantView = CuratedMerchantView.inflate(getContext());
      // The tag carries the merchant so the click handler and getMerchant can read it back from
      // the view.
      merchantView.setTag(curatedMerchant);
      merchantView.setCuratedMerchant(curatedMerchant);
      merchantView.updateViews(location, favorites);
      merchantView.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          listener.onCuratedMerchantClicked((User) v.getTag());
        }
      });
      return merchantView;
    }

    /**
     * The success callback drops null bitmaps, merchants that already have a page with the same
     * curated image URI, and results for a different URI; only then is a page built.
     */
    private void fetchCuratedBitmaps(final User curatedMerchant) {
      final String curatedImageUri = getCuratedImageUri(curatedMerchant);

      BitmapCallback bitmapCallback = new BitmapCallback() {
        @Override public void bitmapAvailable(String imageUri, Bitmap bitmap) {
          if (bitmap == null) {
            SquareLog.error("Null butmap returned for %s", imageUri);
            return;
          }
          // Skip merchants that already have a page.
          if (merchantIsVisible(curatedMerchant)) {
            return;
          }
          if (!imageUri.equals(curatedImageUri)) {
            SquareLog.warning("Bitmap returned with unexpected uri, %s instead of %s",
              imageUri, curatedImageUri);
            return;
          }

          // Appending the page before startAutoAdvancing means length() is above zero, so the
          // first page to arrive can start the timer.
          final CuratedMerchantView curatedMerchantView =
            createCuratedMerchantView(curatedMerchant);
          curatedMerchantView.setFeaturedImage(bitmap);
          views.add(curatedMerchantView);
          notifyDataSetChanged();
          startAutoAdvancing();
          parentAdapter.notifyDataSetChanged();

          // update with list view overlay.
          final String listImageUri = curatedMerchant.getImages().getSmallImageUrl();
          // The overlay is requested only once the page exists and is applied to that same view
          // when it arrives; a failed overlay leaves the page with just its featured image.
          listBitmapSource.fetch(listImageUri, new BitmapCallback() {
            @Override public void bitmapAvailable(String imageUri, Bitmap bitmap) {
              if (bitmap == null) {
                SquareLog.error("Null overlay bitmap returned for %s", imageUri);
                return;
              }
              if (!imageUri.equals(listImageUri)) {
                SquareLog.warning("Overlay bitmap returned with unexpected uri, "
                                  + "%s instead of %s", imageUri, listImageUri);
                return;
              }
              curatedMerchantView.setOverlayImage(bitmap);
            }
            @Override public void bitmapFailed(String imageUri, String reason) {
              SquareLog.warning("Unable to load list bitmap from %s: %s", imageUri, reason);
            }
          });
        }
        @Override public void bitmapFailed(String imageUri, String reason) {
          SquareLog.warning("Unable to load curated merchant bitmap from %s: %s",
            imageUri, reason);
        }
      };
      curatedBitmapSource.fetch(curatedImageUri, bitmapCallback);
    }

    private void setMerchants(List<User> newMerchants) {
      // Pages are cleared at once and reappear one by one as fetches succeed; notifyDataSetChanged
      // lets the pager show the empty state meanwhile.
      views.clear();
      for (User merchant : newMerchants) {
        fetchCuratedBitmaps(merchant);
      }
      notifyDataSetChanged();
    }

    private User getMerchant(int i) {
      // Looks up by pager child index and returns null when no child exists there.
      View view = viewPager.getChildAt(i);
      return view != null ? (User) view.getTag() : null;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      // Pages stay in views for their whole life; the pager only adds them to and removes them
      // from its container, so destroyed positions can be instantiated again.
      CuratedMerchantView view = views.get(position);
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override public int getCount() {
      return views.size();
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself as the key, so identity comparison is enough.
      return view == object;
    }

    private boolean merchantIsVisible(User curatedMerchant) {
      // Matches by curated image URI, so two merchants sharing a curated image count as one page.
      for (CuratedMerchantView curatedMerchantView : views) {
        String visibleUri = getCuratedImageUri(((User) curatedMerchantView.getTag()));
        String checkUri = getCuratedImageUri(curatedMerchant);
        if (visibleUri.equals(checkUri)) {
          return true;
        }
      }
      return false;
    }

    public void updateLocation() {
      // Reads the outer location and favorites fields, so the new location must be stored before
      // this runs.
      for (CuratedMerchantView merchantView : views) {
        merchantView.updateViews(location, favorites);
      }
    }

    public void setFavorites(CardCaseMerchants favorites) {
      for (CuratedMerchantView merchantView : views) {
        merchantView.updateViews(location, favorites);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    // Height is the width times a fixed ratio, rounded up: a 100 px wide spec gives ceil(56.31579)
    // = 57 px. The params are set before super.onMeasure so the pager is measured at that height.
    int height = (int) Math.ceil(maxWidth * 0.5631579F);
    viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setBitmapProviders(BitmapFetcher curatedBitmaps, BitmapFetcher merchantBitmaps) {
    // The fetches in fetchCuratedBitmaps use these directly, so this must be called before
    // setCuratedMerchants.
    this.curatedBitmapSource = curatedBitmaps;
    this.listBitmapSource = merchantBitmaps;
  }

  public boolean isEmpty() {
    return adapter.views.isEmpty();
  }

  public int length() {
    return adapter.getCount();
  }

  public int getIndex() {
    return viewPager.getCurrentItem();
  }

  User getCurrentMerchant() {
    return adapter.getMerchant(viewPager.getCurrentItem());
  }

  CuratedMerchantView getCurrentMerchantView() {
    return (CuratedMerchantView) viewPager.getChildAt(getIndex());
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    // A touch landing on the gallery pauses auto-advance so the page does not move under the
    // finger; lifting resumes it.
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        stopAutoAdvancing();
        break;
      case MotionEvent.ACTION_UP:
        startAutoAdvancing();
        break;
    }
    return super.onInterceptTouchEvent(e);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent e) {
    // Runs after the children handle the event and also catches CANCEL, so an aborted gesture
    // still resumes advancing; the repeat start on UP is ignored because advancing is already
    // true.
    boolean handled = super.dispatchTouchEvent(e);
    int action = e.getAction();
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      startAutoAdvancing();
    }
    return handled;
  }

  public void showNext() {
    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
  }

  public void showPrevious() {
    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
  }

  private final CountDownTimer autoAdvance = new CountDownTimer(AUTO_ADVANCE_PERIOD, AUTO_ADVANCE_PERIOD) {
    // Sweep direction, kept across timer rounds.
    boolean increasing = true;
    // With the interval equal to the total length, only onFinish does any work.
    public void onTick(long millisUntilFinished) {}

    public void onFinish() {
      // Stops without rescheduling and clears advancing, so a later startAutoAdvancing can restart
      // the timer.
      if (!resumed || !advancing || length() == 0) {
        advancing = false;
        return;
      }
      // Direction flips at the ends: with 3 pages the positions go 0, 1, 2, 1, 0, 1 and so on.
      if (viewPager.getCurrentItem() == adapter.getCount() - 1 && increasing) {
        increasing = false;
      } else if (viewPager.getCurrentItem() == 0 && !increasing) {
        increasing = true;
      }
      int nextScreen = viewPager.getCurrentItem() + (increasing ? 1 : -1);
      viewPager.setCurrentItem(nextScreen);
      // Restarting from onFinish turns the one-shot timer into a repeating one with a period of
      // AUTO_ADVANCE_PERIOD ms.
      start();
    }
  };

  public void startAutoAdvancing() {
    if (resumed && !advancing && length() > 0) {
      advancing = true;
      autoAdvance.start();
    }
  }

  public void stopAutoAdvancing() {
    if (advancing) {
      advancing = false;
      autoAdvance.cancel();
    }
  }

  public void setLocation(Location location) {
    this.location = location;
    adapter.updateLocation();
  }

  public void setCuratedMerchants(List<User> newCuratedMerchants) {
    // A null list leaves the existing pages untouched.
    if (newCuratedMerchants != null) {
      adapter.setMerchants(newCuratedMerchants);
      // Does nothing if no page exists yet; each fetch callback calls it again as pages arrive.
      startAutoAdvancing();
    }
  }

  public void setListener(Listener newListener) {
    this.listener = newListener;
  }

  private static String getCuratedImageUri(User curatedMerchant) {
    // Null when the merchant has no curated image.
    CuratedImage curated = curatedMerchant.getCurated();
    return curated == null ? null : curated.getImageUri();
  }

  public void setParentAdapter(BaseAdapter parentAdapter) {
    this.parentAdapter = parentAdapter;
  }
}
