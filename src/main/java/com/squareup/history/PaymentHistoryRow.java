/*
 * Renders one payment history item into a list row. Each visit method fills the fields shared by
 * all item types, then picks the icon for its type. Child views are looked up in onFinishInflate,
 * so the row must be inflated before any visit. Time text arrives through the RelativeTimeVisitor
 * callbacks invoked from Times.visitRelativeDate, which pick a clock time, a yesterday label, a
 * day name or a short date.
 */
package com.squareup.history;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.card.CardBrandResources;
import com.squareup.core.R;
import com.squareup.server.payment.Refund;
import com.squareup.util.RelativeTimeVisitor;
import com.squareup.util.Strings;
import com.squareup.util.Times;
import com.squareup.widgets.BadgedImage;

import java.util.Date;

public class PaymentHistoryRow extends LinearLayout implements PaymentHistoryItemVisitor,
    RelativeTimeVisitor {
  private int lightTextColor;
  private int mediumTextColor;
  private int darkTextColor;
  private PaymentHistoryItem item;
  private BadgedImage paymentTypeIcon;
  private TextView paymentPrice;
  private TextView paymentDetail;
  private TextView paymentTime;
  private TextView paymentAmpm;
  private TextView paymentNote;

  /**
   * Badge last set through setBadge. visit(CardItem) starts from it, keeping the badge chosen by
   * setCommonFields unless the item failed.
   */
  private int currentBadgeId;
  /**
   * Only gates the second setBadge call in the card visit; setCommonFields sets its badge
   * regardless.
   */
  private boolean includeBadges;

  public PaymentHistoryRow(Context context) {
    super(context);
    init(context);
  }

  public PaymentHistoryRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Text colors are resolved once per row and reused by the two render methods.
   */
  private void init(Context context) {
    Resources r = context.getResources();
    lightTextColor = r.getColor(R.color.light_text_on_paper);
    mediumTextColor = r.getColor(R.color.medium_text);
    darkTextColor = r.getColor(R.color.dark_text);
  }

  public PaymentHistoryItem getItem() {
    return item;
  }

  @Override public boolean isOpaque() {
    return true;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    paymentTypeIcon = (BadgedImage) findViewById(R.id.payment_type_icon);
    paymentPrice = (TextView) findViewById(R.id.payment_price);
    paymentDetail = (TextView) findViewById(R.id.payment_detail);
    paymentTime = (TextView) findViewById(R.id.payment_time);
    paymentAmpm = (TextView) findViewById(R.id.payment_ampm);
    paymentNote = (TextView) findViewById(R.id.payment_note);
  }

  @Override public void visit(CardItem item) {
    setCommonFields(item);
    CardBrandResources images = CardBrandResources.forBrand(item.getBrand());

    // The icon defaults to the disabled look; only finished payments get the color icon.
    int iconImageId = images.iconDisabled;
    int badgeImageId = currentBadgeId;

    ProcessingState state = item.getProcessingState();
    // FINISHED switches to the color icon. FAILED picks the declined badge and replaces the note
    // with the failed string, so the payment's own description is not shown.
    switch (state) {
      case FINISHED:
        iconImageId = images.iconColor;
        break;
      case FAILED:
        badgeImageId = R.drawable.core_payment_declined;
        setDescription(getContext().getResources().getString(R.string.failed));
        break;
      default:
        break;
    }

    paymentTypeIcon.setImage(iconImageId);
    // With includeBadges false, the declined badge is not applied and the badge from
    // setCommonFields stays.
    if (includeBadges) setBadge(badgeImageId);
  }

  @Override public void visit(CashItem item) {
    setCommonFields(item);
    // Only FINISHED cash gets the color icon; badges are left as setCommonFields set them.
    paymentTypeIcon.setImage(
        (item.getProcessingState() == ProcessingState.FINISHED) ? R.drawable.core_cash_icon_color
            : R.drawable.core_cash_icon_disabled);
  }

  @Override public void visit(TransferItem item) {
    setCommonFields(item);
    paymentTypeIcon.setImage(R.drawable.core_payment_transfer);
  }

  @Override public void visit(RedemptionItem item) {
    setCommonFields(item);
    paymentTypeIcon.setImage(R.drawable.core_payment_redemption);
  }

  @Override public void visit(AdjustmentItem item) {
    setCommonFields(item);
    paymentTypeIcon.setImage(R.drawable.core_payment_unknown);
  }

  @Override public void visit(TabItem item) {
    setCommonFields(item);
    paymentTypeIcon.setImage(R.drawable.core_open_tab);
  }

  @Override public void visit(UnknownItem item) {
    setCommonFields(item);
    paymentTypeIcon.setImage(R.drawable.core_payment_unknown);
  }

  /**
   * Remembers the item for getItem, then sets price, note and time. Refund handling applies only
   * to FINISHED items, and a RETRY item gets the error badge. Other states keep badgeId at -1 and
   * an empty detail line.
   */
  private void setCommonFields(PaymentHistoryItem item) {
    this.item = item;
    paymentPrice.setText(item.getAmount().getFormatted());
    setDescription(item.getDescription());
    Times.visitRelativeDate(this, item.getTimeCompleted(), new Date());

    int badgeId = -1;
    String paymentDetails = "";
    ProcessingState state = item.getProcessingState();
    if (state == ProcessingState.FINISHED) {
      // Refunded items are greyed out, and the detail text tells a pending refund request apart
      // from a completed refund.
      Refund.Status refundStatus = item.getRefund().getStatus();
      if (refundStatus.isRefunded()) {
        renderLineTextAsGreyedOut();
        if (refundStatus.isInProgress()) {
          paymentDetails = getContext().getResources().getString(R.string.refund_requested);
        } else {
          paymentDetails = getContext().getResources().getString(R.string.refunded);
        }
      } else {
        renderLineTextAsNormal();
      }
    } else if (state == ProcessingState.RETRY) {
      badgeId = R.drawable.core_payment_error;
    }

    setBadge(badgeId);
    paymentDetail.setText(paymentDetails);
  }

  private void setBadge(int badgeId) {
    currentBadgeId = badgeId;
    paymentTypeIcon.setBadge(badgeId);
  }

  private void setDescription(String description) {
    // A blank description hides the note view instead of leaving an empty line.
    if (Strings.isBlank(description)) {
      paymentNote.setVisibility(GONE);
    } else {
      paymentNote.setText(description);
      paymentNote.setVisibility(VISIBLE);
    }
  }

  private void renderLineTextAsNormal() {
    paymentPrice.setTextColor(darkTextColor);
    paymentDetail.setTextColor(mediumTextColor);
    paymentTime.setTextColor(mediumTextColor);
    paymentAmpm.setTextColor(mediumTextColor);
    paymentNote.setTextColor(lightTextColor);
  }

  private void renderLineTextAsGreyedOut() {
    paymentPrice.setTextColor(lightTextColor);
    paymentDetail.setTextColor(lightTextColor);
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
   * Resource labels are shown whole, with the AM/PM view hidden.
   */
  private void setTimeView(int resourceId) {
    paymentTime.setText(resourceId);
    paymentAmpm.setVisibility(GONE);
  }

  private void setTimeView(String text) {
    // Splits a trailing meridiem into its own view: "3:45 PM" has length 7, so the split index is
    // 4, giving "3:45" and " PM" with its leading space.
    if (text.endsWith(" AM") || text.endsWith(" PM")) {
      int ampmIndex = text.length() - 3;
      paymentTime.setText(text.substring(0, ampmIndex));
      paymentAmpm.setText(text.substring(ampmIndex));
      paymentAmpm.setVisibility(VISIBLE);
    } else {
      paymentTime.setText(text);
      paymentAmpm.setVisibility(GONE);
    }
  }

  /**
   * Must be set before a visit to affect that bind.
   */
  public void setIncludeBadges(boolean includeBadges) {
    this.includeBadges = includeBadges;
  }
}
