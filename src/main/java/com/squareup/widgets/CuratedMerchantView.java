/*
 * Tile view for a featured merchant: an inflated layout with a large image, an overlay image, the
 * merchant name and a distance line. Its height is tied to its width by a fixed ratio. Callers
 * inflate it, set the merchant, then call updateViews with the device location and the user's
 * favorites to fill in the distance and a favorite icon. Images are passed in separately and kept
 * for the package-private getters.
 */
package com.squareup.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.core.location.GeoVector;
import com.squareup.location.CoreLocations;
import com.squareup.server.LatLong;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;

public class CuratedMerchantView extends RelativeLayout {

  private ImageView featuredImageView;
  private TextView descView;
  private ImageView overlayImageView;
  private TextView distanceView;
  private User curatedMerchant;
  private Bitmap featuredImage;
  private Bitmap overlayImage;

  /**
   * Height as a fraction of width: a tile 380 pixels wide measures 214 pixels tall.
   */
  public static final float WIDTH_HEIGHT_RATIO = 0.5631579f;

  public CuratedMerchantView(Context context) {
    super(context);
  }

  public CuratedMerchantView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CuratedMerchantView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public static CuratedMerchantView inflate(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflated without a parent, so whoever adds the view supplies its layout params.
    return (CuratedMerchantView) inflater.inflate(R.layout.curated_merchant, null, false);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The child views are looked up here, so the image setters and updateViews work only after
    // inflation has finished.
    featuredImageView = (ImageView) findViewById(R.id.featured_merchant_image);
    overlayImageView = (ImageView) findViewById(R.id.overlay_image);
    descView = (TextView) findViewById(R.id.overlay_description);
    distanceView = (TextView) findViewById(R.id.overlay_distance);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width passes through unchanged, while height is forced EXACTLY to width times the ratio,
    // whatever the parent offered.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec)*WIDTH_HEIGHT_RATIO), MeasureSpec.EXACTLY));
  }


  public void setCuratedMerchant(User curatedMerchant) {
    this.curatedMerchant = curatedMerchant;
  }

  /**
   * Needs setCuratedMerchant first. Distance text and any favorite icon appear only when both the
   * device and merchant locations are known. A favorite card with a geofence gets the auto
   * check-in icon; other favorite cards get the plain favorite icon.
   */
  public void updateViews(Location deviceLocation, CardCaseMerchants userFavorites) {
    descView.setText(curatedMerchant.getName());

    Integer favoriteLeftDrawableRes = null;
    LatLong mapLatLng = curatedMerchant.getLocation();

    if (deviceLocation != null && mapLatLng != null) {
      final GeoVector result = CoreLocations.vectorBetween(deviceLocation, mapLatLng);
      distanceView.setText(result.formatMiles());

      if (userFavorites != null) {
        MerchantCard card = userFavorites.getMerchantCard(curatedMerchant);
        if (card != null) {
          if (card.isGeofence()) {
            favoriteLeftDrawableRes = R.drawable.directory_auto_check_in_white;
          } else {
            favoriteLeftDrawableRes = R.drawable.directory_favorite_white;
          }
        }
      }
    } else {
      distanceView.setText("");
    }

    if (favoriteLeftDrawableRes != null) {
      Drawable favoriteLeftDrawable = getResources().getDrawable(favoriteLeftDrawableRes);
      distanceView.setCompoundDrawablesWithIntrinsicBounds(favoriteLeftDrawable, null, null,
          null);
    } else {
      // Clearing explicitly matters because the TextView keeps any icon set by an earlier call.
      distanceView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
  }

  public void setFeaturedImage(Bitmap bitmap) {
    featuredImageView.setImageBitmap(bitmap);
    featuredImage = bitmap;
  }

  Bitmap getFeaturedImage() {
    return featuredImage;
  }

  public void setOverlayImage(Bitmap bitmap) {
    overlayImageView.setImageBitmap(bitmap);
    overlayImage = bitmap;
  }

  Bitmap getOverlayImage() {
    return overlayImage;
  }

  @Override
  public String toString() {
    return "CuratedMerchantView{" + "curatedMerchant=" + curatedMerchant +'}';
  }
}
