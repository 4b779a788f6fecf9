/*
 * Renders one payment history row. updateUi keeps the builder, lets it fill the price and note
 * text, and uses its active flag to pick normal or greyed colors; it then shows a placeholder and
 * asks the fetcher for the row's image. The completion time is sorted into today, yesterday, past
 * week, older or future through the visitor methods, and a trailing " AM" or " PM" goes into its
 * own view. Fetch callbacks take effect only when their URI matches the latest requested URL. The
 * child views are bound in onFinishInflate, which must run before updateUi.
 */
package com.squareup.cardcase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.history.HistoryTimes;
import com.squareup.history.PaymentHistoryItem;
import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.util.RelativeTimeVisitor;
import com.squareup.util.Strings;
import com.squareup.util.Times;

import java.util.Date;

/**
 * Receipt history list row. Shows the row's image once it has been fetched.
 */
public class ReceiptHistoryRow extends LinearLayout implements RelativeTimeVisitor, BitmapCallback {
  private int lightTextColor;
  private int mediumTextColor;
  private int darkTextColor;

  private ImageView imageView;
  private TextView paymentPrice;
  private TextView paymentTime;
  private TextView paymentAmpm;
  private TextView paymentNote;

  private ReceiptRowBuilder builder;
  private String imageUrl;
  private PaymentHistoryItem item;

  public ReceiptHistoryRow(Context context, AttributeSet attrs) {
    super(context, attrs);

    Resources r = context.getResources();

    lightTextColor = r.getColor(R.color.light_text_on_paper);
    mediumTextColor = r.getColor(R.color.medium_text);
    darkTextColor = r.getColor(R.color.dark_text);
  }

  public PaymentHistoryItem getItem() {
    return item;
  }

  /**
   * Returning true lets the view system skip drawing whatever lies behind this row.
   */
  @Override public boolean isOpaque() {
    return true;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    imageView = (ImageView) findViewById(R.id.image);
    paymentPrice = (TextView) findViewById(R.id.payment_price);
    paymentTime = (TextView) findViewById(R.id.payment_time);
    paymentAmpm = (TextView) findViewById(R.id.payment_ampm);
    paymentNote = (TextView) findViewById(R.id.payment_note);
  }

  /**
   * The builder is stored first because setCommonFields calls it. imageUrl is set before fetch so
   * that a callback made during fetch already matches.
   */
  public void updateUi(PaymentHistoryItem item, BitmapFetcher imageSource, ReceiptRowBuilder builder) {
    this.builder = builder;

    setCommonFields(item);

    builder.setPlaceHolder(imageView, item);
    imageUrl = builder.getImageUrl(item);
    imageSource.fetch(imageUrl, this);
  }

  // BitmapCallback

  @Override public void bitmapAvailable(String uri, Bitmap bitmap) {
    // When a row is reused for another item, imageUrl changes, so late bitmaps for the earlier
    // item are dropped here.
    if (uri.equals(imageUrl)) {
      imageView.setImageBitmap(bitmap);
    }
  }

  @Override public void bitmapFailed(String uri, String reason) {
    if (uri.equals(imageUrl)) {
      // Only a failure for the current URL resets the placeholder.
      builder.setPlaceHolder(imageView, item);
    }
  }

  // UI

  private void setCommonFields(PaymentHistoryItem item) {
    this.item = item;

    Times.visitRelativeDate(this, item.getTimeCompleted(), new Date());

    // The builder returns false for an inactive item, and that greys out all four text views.
    boolean isActive = builder.setRowText(item, paymentPrice, paymentNote);
    if (isActive) {
      renderLineTextAsNormal();
    } else {
      renderLineTextAsGreyedOut();
    }
  }

  private void setDescription(String description) {
    if (Strings.isBlank(description)) {
      paymentNote.setVisibility(GONE);
    } else {
      paymentNote.setText(description);
      paymentNote.setVisibility(VISIBLE);
    }
  }

  private void renderLineTextAsNormal() {
    paymentPrice.setTextColor(darkTextColor);
    paymentTime.setTextColor(mediumTextColor);
    paymentAmpm.setTextColor(mediumTextColor);
    paymentNote.setTextColor(lightTextColor);
  }

  private void renderLineTextAsGreyedOut() {
    paymentPrice.setTextColor(lightTextColor);
    paymentTime.setTextColor(lightTextColor);
    paymentAmpm.setTextColor(lightTextColor);
    paymentNote.setTextColor(lightTextColor);
  }

  @Override public void visitToday(Date time) {
    String formatted = HistoryTimes.getShortTime(getContext(), time);
    setTimeView(formatted);
  }

  @Override public void visitYesterday(Date date) {
    setTimeView(R.string.yesterday);
  }

  @Override public void visitPastWeek(Date date) {
    setTimeView(HistoryTimes.getDayName(getContext(), date));
  }

  @Override public void visitOlder(Date date) {
    showShortDate(date);
  }

  @Override public void visitFuture(Date date) {
    showShortDate(date);
  }

  private void showShortDate(Date date) {
    setTimeView(HistoryTimes.getShortDate(getContext(), date));
  }

  /**
   * Resource text such as "yesterday" never carries an AM/PM suffix, so that view is hidden.
   */
  private void setTimeView(int resourceId) {
    paymentTime.setText(resourceId);
    paymentAmpm.setVisibility(GONE);
  }

  private void setTimeView(String str) {
    // For example, "3:45 PM" has length 7, so ampmIndex is 4. The time view gets "3:45" and the
    // AM/PM view gets " PM", leading space included.
    if (str.endsWith(" AM") || str.endsWith(" PM")) {
      int ampmIndex = str.length() - 3;
      paymentTime.setText(str.substring(0, ampmIndex));
      paymentAmpm.setText(str.substring(ampmIndex));
      paymentAmpm.setVisibility(VISIBLE);
    } else {
      paymentTime.setText(str);
      paymentAmpm.setVisibility(GONE);
    }
  }
}
