/*
 * Shows the details of the merchant passed in the fragment arguments: name, bio, phone, address
 * and a static map, hiding each section that has no data. onCreateView binds the views, then
 * setMerchant fills them and stores the merchant for onResume and onClick. Tapping the phone opens
 * the dialer. Tapping the address section, when some activity can handle the geo URI built from
 * the merchant's location, asks before opening it in maps. On resume the hosting activity finishes
 * if hasMoreInfo finds nothing to show.
 */
package com.squareup.cardcase.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.DevNotifier;
import com.squareup.Intents;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.account.TabsCapability;
import com.squareup.fragment.SquareFragment;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.logging.SquareLog;
import com.squareup.server.LatLong;
import com.squareup.server.User;
import com.squareup.ui.AnalyticsOnClickListener;
import com.squareup.ui.SectionHeader;
import com.squareup.util.Strings;
import com.squareup.widgets.maps.Marker;
import com.squareup.widgets.maps.StaticMapView;

public class PlaceDetailsInfoFragment extends SquareFragment
    implements View.OnClickListener {
  @Inject private Authenticator authenticator;
  @Inject private CardCaseBitmaps bitmaps;
  @Inject private DevNotifier devNotifier;
  @Inject private TabsCapability payUserStatus;

  private User merchant;
  private SectionHeader bioHeader;
  private SectionHeader phoneHeader;
  private SectionHeader addressHeader;
  private TextView merchantName;
  private TextView merchantBio;
  private TextView merchantPhone;
  private View addressSection;
  private TextView addressLine1;
  private TextView addressLine2;
  public int vPad;
  private StaticMapView mapView;

  /**
   * Static, so it can be called without an instance. A billing address counts only when both
   * street and city are present; for example, a street with a blank city and no location, bio or
   * phone gives false.
   */
  public static boolean hasMoreInfo(User merchant) {
    String bio = merchant.getBio();
    String phone = merchant.getPhone();
    String address1 = merchant.getStreet();
    String city = merchant.getCity();

    boolean hasBio = !Strings.isBlank(bio);
    boolean hasPhone = !Strings.isBlank(phone);
    boolean hasBillingAddress = !Strings.isBlank(address1) && !Strings.isBlank(city);
    boolean hasLocation = merchant.getLocation() != null;

    return hasBio || hasBillingAddress || hasLocation || hasPhone;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.place_details_info, container, false);
    // The arguments must hold a serialized User under this key, since the next line dereferences
    // it.
    final User merchant = (User) getArguments().getSerializable("com.squareup.cardcase.ui.MERCHANT");
    int merchantColor = merchant.getCardColor();

    bioHeader = (SectionHeader) layout.findViewById(R.id.bio_separator);
    bioHeader.setTitleColor(merchantColor);

    phoneHeader = (SectionHeader) layout.findViewById(R.id.phone_separator);
    phoneHeader.setTitleColor(merchantColor);

    addressHeader = (SectionHeader) layout.findViewById(R.id.address_separator);
    addressHeader.setTitleColor(merchantColor);

    merchantName = (TextView) layout.findViewById(R.id.merchant_name);
    merchantBio = (TextView) layout.findViewById(R.id.merchant_bio);
    merchantPhone = (TextView) layout.findViewById(R.id.merchant_phone);

    addressSection = layout.findViewById(R.id.address_section);
    // The whole address section is the tap target handled by onClick.
    addressSection.setOnClickListener(this);
    addressLine1 = (TextView) layout.findViewById(R.id.address_value_1);
    addressLine2 = (TextView) layout.findViewById(R.id.address_value_2);

    vPad = getResources()
        .getDimensionPixelSize(R.dimen.card_case_place_detail_map_vpad);
    mapView = (StaticMapView) layout.findViewById(R.id.merchant_loc_map);

    // Runs only after every view is looked up, because setMerchant writes into them; it also sets
    // the merchant field that onResume and onClick read.
    setMerchant(merchant);

    return layout;
  }

  @Override public void onResume() {
    super.onResume();

    // merchant is set during onCreateView, which runs before onResume, so it is non-null here.
    if (!hasMoreInfo(merchant)) {
      getActivity().finish();
    }
  }

  private void setMerchant(User merchant) {
    this.merchant = merchant;

    String bio = merchant.getBio();
    String phone = merchant.getPhone();
    String address1 = merchant.getStreet();
    String city = merchant.getCity();

    merchantName.setText(merchant.getName());

    boolean hasBio = !Strings.isBlank(bio);
    boolean hasPhone = !Strings.isBlank(phone);
    boolean hasBillingAddress = !Strings.isBlank(address1) && !Strings.isBlank(city);
    boolean hasLocation = merchant.getLocation() != null;

    // The address section shows when either a street-and-city pair or a location exists; the text
    // lines are filled only for the billing address, and the map only for the location.
    boolean hasAddress = hasBillingAddress || hasLocation;

    merchantBio.setVisibility(hasBio ? View.VISIBLE : View.GONE);
    merchantBio.setText(bio);
    bioHeader.setVisibility(hasBio ? View.VISIBLE : View.GONE);

    LatLong merchantLocation = merchant.getLocation();
    boolean merchantHasLocation = merchantLocation != null;
    mapView.setVisibility(merchantHasLocation ? View.VISIBLE : View.GONE);
    if (merchantHasLocation) {
      mapView.setData(bitmaps.mediumDownloader(), new Marker(merchant.getLocation()));
    }

    // The header wording depends on mobility, so mobile merchants get the recent-location title
    // instead of the address title.
    addressHeader.setTitle(merchant.isMobile()
        ? R.string.place_detail_merchant_recent_location
        : R.string.place_detail_merchant_address);

    if (hasBillingAddress) {
      addressLine1.setText(address1);
      addressLine2.setText(city);
    }

    // Set the visibility of all address relevant fields
    addressHeader.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
    addressSection.setVisibility(hasAddress ? View.VISIBLE : View.GONE);

    // Set the visibility of all phone relevant fields
    phoneHeader.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
    merchantPhone.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
    if (hasPhone) {
      // The displayed text is formatted, but the dial URI below uses the raw phone string.
      merchantPhone.setText(PhoneNumberUtils.formatNumber(phone));
      merchantPhone.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
          phoneIntent.setData(Uri.parse("tel:" + phone));
          startActivityNoTransition(phoneIntent);
        }
      });
    }
  }

  @Override
  public void onClick(View view) {
    // The dialog opens only when the merchant has a location and some activity can handle the geo
    // URI; otherwise the tap does nothing.
    Uri uri = buildMapsUriForMerchant(merchant);
    if (uri != null) {
      Intent lookupIntent = new Intent(Intent.ACTION_VIEW, uri);
      if (Intents.isIntentAvailable(lookupIntent, getActivity())) {
        showOpenInMapsDialog();
      }
    }
  }

  private void showOpenInMapsDialog() {
    new HoloAlertDialog.Builder(getSquareActivity())
        .setCancelable(true)
        .setTitle(R.string.open)
        .setMessage(R.string.open_in_maps)
        .setPositiveButton(R.string.open, AnalyticsOnClickListener.wrapAnalytics(getSquareActivity(), "place_detail_open_in_maps_button", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The URI is rebuilt when the button is pressed; a null result shows a toast about the
            // missing location and leaves the dialog open.
            Uri uri = buildMapsUriForMerchant(merchant);
            if (uri == null) {
              Toast.makeText(getActivity(), R.string.no_location_fix_toast, Toast.LENGTH_SHORT)
                  .show();
            } else {
              Intent directions = new Intent(Intent.ACTION_VIEW, uri);
              SquareLog.debug("Launching Maps with Uri: (%s)", uri);
              startActivityNoTransition(directions);
              dialog.dismiss();
            }
          }
        }))
        .setNegativeButton(R.string.cancel, AnalyticsOnClickListener.wrapAnalytics(getSquareActivity(), "pending_payments_signout_ok_button", null))
        .show();
  }

  /**
   * Returns null without a location. Example: a mobile merchant at 1.5,2.5 named Cafe gives
   * geo:1.5,2.5?q=1.5,2.5 (Cafe), while a fixed merchant gets its encoded street, city, state and
   * postal code after q= instead.
   */
  private static Uri buildMapsUriForMerchant(User merchant) {
    LatLong merchantLocation = merchant.getLocation();
    if (merchantLocation == null) {
      return null;
    }
    // Builds "geo:lat,lng?q=<query> (<name>)". Mobile merchants are queried by coordinates,
    // all others by their street address.
    StringBuilder sb = new StringBuilder();
    sb.append("geo:");
    sb.append(merchantLocation.getLatitude());
    sb.append(',');
    sb.append(merchantLocation.getLongitude());
    sb.append("?q=");
    if (merchant.isMobile()) {
      sb.append(merchantLocation.getLatitude());
      sb.append(',');
      sb.append(merchantLocation.getLongitude());
    } else {
      sb.append(Uri.encode(merchant.getStreet()
          + " " + merchant.getCity()
          + " " + merchant.getState()
          + " " + merchant.getPostalCode()));
    }
    // The name goes in parentheses after the query and is appended as-is, without encoding.
    sb.append(" (");
    sb.append(merchant.getName());
    sb.append(')');
    return Uri.parse(sb.toString());
  }
}
