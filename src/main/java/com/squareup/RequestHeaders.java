/*
 * Stamps each outgoing API request with language, gzip, time zone, location, device, SIM, network,
 * cell and session headers. SIM details are read from the TelephonyManager once in the constructor
 * and reused for every request. Location, device IDs, network values, device name, cell location
 * and session token are fetched again on each setOn call. Values that can be absent go through
 * setOptionalHeader, so a null leaves that header out.
 */
package com.squareup;

import android.net.Uri;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;
import com.squareup.http.GzipBinding;
import com.squareup.location.CoreLocations;
import com.squareup.persistent.Persistent;
import com.squareup.settings.Connectivity;
import com.squareup.settings.DeviceName;
import com.squareup.settings.NetworkOperator;
import com.squareup.settings.NetworkType;
import com.squareup.util.Times;

import org.apache.http.HttpMessage;

import retrofit.http.Headers;

/**
 * Headers set on all standard API requests.
 */
public class RequestHeaders implements Headers {
  private final Device device;
  private final Persistent<String> deviceName;
  private final ContinuousLocationMonitor locationMonitor;
  private final Provider<String> sessionTokenProvider;
  private final TelephonyManager telephonyManager;
  private final String subscriberIdEncoded;
  private final String simInfoEncoded;
  @Inject @Connectivity private Provider<String> connectivityProvider;
  @Inject @NetworkType private Provider<String> networkTypeProvider;
  @Inject @NetworkOperator private Provider<String> networkOperatorProvider;

  @Inject RequestHeaders(Device device, @DeviceName Persistent<String> deviceName,
      ContinuousLocationMonitor locationMonitor,
      @GzipBinding Provider<String> sessionTokenProvider,
      TelephonyManager telephonyManager) {
    this.device = device;
    this.deviceName = deviceName;
    this.locationMonitor = locationMonitor;
    this.sessionTokenProvider = sessionTokenProvider;
    this.telephonyManager = telephonyManager;

    // Uri.encode returns null for null input, which is why this header is set through
    // setOptionalHeader.
    this.subscriberIdEncoded = Uri.encode(telephonyManager.getSubscriberId());

    // Joins country ISO, operator, operator name and serial with "; " into one X-SIM value; the
    // operator name keeps spaces unencoded.
    StringBuilder builder = new StringBuilder();
    builder.append(Uri.encode(telephonyManager.getSimCountryIso())).append("; ");
    builder.append(Uri.encode(telephonyManager.getSimOperator())).append("; ");
    builder.append(Uri.encode(telephonyManager.getSimOperatorName(), " ")).append("; ");
    builder.append(Uri.encode(telephonyManager.getSimSerialNumber()));
    simInfoEncoded = builder.toString();
  }

  /**
   * Only GSM and CDMA locations produce an X-Cell-Location header; any other type, or null, adds
   * none. For example, lac 12 and cid 345 give "GSM; lac=12, cid=345".
   */
  private static void setCellLocationHeader(HttpMessage message, CellLocation cellLocation) {
    if (cellLocation instanceof GsmCellLocation) {
      GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
      message.setHeader("X-Cell-Location",
          "GSM; lac=" + gsmCellLocation.getLac() + ", cid=" + gsmCellLocation.getCid());
    } else if (cellLocation instanceof CdmaCellLocation) {
      CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
      // CDMA values are listed in order: base station ID, latitude, longitude, system ID, network
      // ID, separated by ", ".
      message.setHeader("X-Cell-Location",
          "CDMA; "
              + cdmaCellLocation.getBaseStationId() + ", "
              + cdmaCellLocation.getBaseStationLatitude() + ", "
              + cdmaCellLocation.getBaseStationLongitude() + ", "
              + cdmaCellLocation.getSystemId() + ", "
              + cdmaCellLocation.getNetworkId());
    }
  }

  /** Sets the optional header unless the value is null. */
  private static void setOptionalHeader(HttpMessage message, String name, String value) {
    if (value != null) {
      message.setHeader(name, value);
    }
  }

  /**
   * setHeader overwrites the first header of the same name, while Content-Type below uses
   * addHeader and so appends.
   */
  @Override public void setOn(HttpMessage message, String contentType) {
    // Specify that we accept English.
    message.setHeader("Accept-Language", "en-us");
    // Specify that we accept gzip encoded resources.
    message.setHeader("Accept-encoding", "gzip");

    // Set the time zone.
    message.setHeader("Time-Zone", Times.nowAsTimeZoneString());

    // Set the location, if known.
    setOptionalHeader(message, "Geo-Position",
        CoreLocations.getHeaderString(locationMonitor.getBestLastKnownLocation()));

    // getDeviceId may consult the telephony ID and storage on first use; Device caches the result
    // after that.
    message.setHeader("X-Device-ID", device.getDeviceId());
    message.setHeader("X-Installation-ID", device.getInstallationId());
    setOptionalHeader(message, "X-Subscriber-ID", subscriberIdEncoded);
    message.setHeader("X-SIM", simInfoEncoded);

    setOptionalHeader(message, "X-Network-Operator", networkOperatorProvider.get());
    setOptionalHeader(message, "X-Network-Type", networkTypeProvider.get());
    setOptionalHeader(message, "X-Connectivity", connectivityProvider.get());

    setOptionalHeader(message, "X-Device-Name", deviceName.getSynchronous());

    setCellLocationHeader(message, telephonyManager.getCellLocation());

    // The Authorization header is sent only when a session token is available, as "Session
    // <token>".
    String sessionToken = sessionTokenProvider.get();
    if (sessionToken != null) {
      message.setHeader("Authorization", "Session " + sessionToken);
    }

    if (contentType != null) {
      message.addHeader("Content-Type", contentType);
    }
  }
}
