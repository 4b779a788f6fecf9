/*
 * Displays one itemization as a receipt row with its image, name, quantity and extended price.
 * bindView fills the text views and shows a placeholder image right away. When both a
 * BitmapFetcher and an image URL are present, it also starts an asynchronous fetch. The URL is
 * stored as the ImageView's tag, so a bitmap that arrives late for a view since rebound to another
 * item is dropped. setPlaceholder is static so other code can draw the same placeholder without a
 * row.
 */
package com.squareup.widgets.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.Amount;
import com.squareup.core.R;
import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.server.payment.Itemization;
import com.squareup.util.Colors;
import com.squareup.util.Strings;
import com.squareup.widgets.ItemPlaceholder;

/**
 * Receipt row for one itemization: its image, name, quantity and price.
 */
public class ReceiptLineItem implements ReceiptDetailListItem {
  private final Itemization itemization;
  /** May be null, in which case no item image is fetched. */
  private final BitmapFetcher imageSource;
  /** Shown instead of the lettered placeholder when the item has no name to abbreviate. */
  private final int defaultImageId;

  public ReceiptLineItem(Itemization itemization, int defaultImageId) {
    this(itemization, null, defaultImageId);
  }

  public ReceiptLineItem(Itemization itemization, BitmapFetcher imageSource, int defaultImageId) {
    this.itemization = itemization;
    this.imageSource = imageSource;
    this.defaultImageId = defaultImageId;
  }

  /**
   * Shows the item's lettered placeholder in its color; a null itemization gets the generic one.
   */
  public static void setPlaceholder(Context context, Itemization itemization, ImageView imageView) {
    final ItemPlaceholder placeholder;
    if (itemization == null) {
      placeholder = ItemPlaceholder.adhoc(context);
    } else {
      // Passed to Colors.parseHex as the default for the item's own hex color.
      int defaultColor = context.getResources().getColor(R.color.item_placeholder_background);
      placeholder = new ItemPlaceholder(context, itemization.getName(),
          Colors.parseHex(itemization.getColor(), defaultColor));
    }
    imageView.setImageDrawable(placeholder);
  }

  @Override public View createView(Context context, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.receipt_line_item, parent, false);
  }

  @Override public void bindView(View view) {
    TextView name = (TextView) view.findViewById(R.id.receipt_line_name);
    TextView quantity = (TextView) view.findViewById(R.id.receipt_line_quantity);
    TextView price = (TextView) view.findViewById(R.id.receipt_line_price);
    final ImageView image = (ImageView) view.findViewById(R.id.receipt_line_image);

    name.setText(itemization.getName());

    // The price is per unit; a missing quantity counts as one.
    int count = Math.max(1, itemization.getQuantity());
    if (count > 1) {
      quantity.setText("\u00d7 " + count);
      quantity.setVisibility(View.VISIBLE);
    } else {
      quantity.setVisibility(View.GONE);
    }
    // Example: priceCents 250 with quantity 3 shows "× 3" and a price of Amount.of(750); quantity
    // 0 shows no quantity label and Amount.of(250).
    price.setText(Amount.of(itemization.getPriceCents() * count).getFormatted());

    // A zero defaultImageId means none was given, so blank names then fall through to
    // setPlaceholder as well.
    if (Strings.isBlank(itemization.getName()) && defaultImageId != 0) {
      image.setImageResource(defaultImageId);
    } else {
      setPlaceholder(view.getContext(), itemization, image);
    }

    final String url = itemization.getImageUrl();
    // The tag is set even when url is null, replacing any earlier URL so a pending callback for
    // the previous item no longer matches.
    image.setTag(url);
    if (imageSource != null && url != null) {
      // Both the fetcher and the URL are needed; otherwise the image set above stays.
      imageSource.fetch(url, new BitmapCallback() {
        @Override public void bitmapAvailable(String key, Bitmap bitmap) {
          // The view may have been bound to another item since.
          if (key.equals(image.getTag())) {
            image.setImageBitmap(bitmap);
          }
        }

        @Override public void bitmapFailed(String key, String message) {
          // The placeholder stays.
        }
      });
    }
  }
}
