/*
 * Displays a merchant's name and small image inside a bubble-shaped background. setData sets the
 * title and shows a placeholder image. When a fetcher is supplied, it also requests the merchant's
 * small image URL with this view as the callback. bitmapAvailable then replaces the placeholder,
 * and a failure leaves the placeholder showing.
 */
package com.squareup.widgets.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.cardcase.R;
import com.squareup.server.User;

public class BalloonView extends LinearLayout implements BitmapCallback {
  private TextView title;
  private ImageView image;
  /**
   * Loaded once and reused by every setData call, so a view given another merchant shows the
   * placeholder until that merchant's image arrives.
   */
  private final Drawable placeHolder;

  public BalloonView(Context context) {
    super(context);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.balloon, this);
    this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.map_bubble));

    this.title = (TextView) findViewById(R.id.balloon_title);
    this.image = (ImageView) findViewById(R.id.balloon_image);
    this.placeHolder = getResources().getDrawable(R.drawable.core_well);
  }

  public void setData(User merchant, BitmapFetcher bitmapSource) {
    // Supply the data
    title.setText(merchant.getName());
    image.setImageDrawable(placeHolder);
    if (null != bitmapSource) {
      String imageUri = merchant.getImages().getSmallImageUrl();
      bitmapSource.fetch(imageUri, this);
    }
  }

  @Override public void bitmapAvailable(String uri, Bitmap img) {
    this.image.setImageBitmap(img);
  }

  @Override public void bitmapFailed(String uri, String reason) {
    // Nothing to do, we're good
  }
}
