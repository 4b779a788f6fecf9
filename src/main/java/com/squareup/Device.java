package com.squareup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.common.IdGenerator;
import com.squareup.persistent.Persistent;
import com.squareup.settings.DeviceId;
import com.squareup.settings.InstallationId;
import com.squareup.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Manages the various identifiers for the calling device.
 */
public class Device {
  /**
   * Installation and device ids are persisted and also cached in volatile fields.
   */
  private final Persistent<String> persistentInstallationId;
  private final Persistent<String> persistentDeviceId;
  private final IdGenerator unique;
  private final Provider<String> telephonyIdentifier;

  /**
   * Cached values are URL-encoded; concurrent first calls may both compute them, writing the same
   * result.
   */
  private volatile String deviceId;
  private volatile String installationId;

  @Inject public Device(@InstallationId Persistent<String> persistentInstallationId,
      @DeviceId Persistent<String> persistentDeviceId,
      IdGenerator unique,
      @TelephonyIdentifier Provider<String> telephonyIdentifier) {
    this.persistentInstallationId = persistentInstallationId;
    this.persistentDeviceId = persistentDeviceId;
    this.unique = unique;
    this.telephonyIdentifier = telephonyIdentifier;
  }

  /**
   * Retrieves an identifier for this device.
   */
  public String getDeviceId() {
    if (!Strings.isBlank(deviceId)) return deviceId;

    // Prefer the telephony identifier, falling back to the stored device ID.
    String result = telephonyIdentifier.get();

    if (Strings.isBlank(result)) result = persistentDeviceId.getSynchronous();
    if (!Strings.isBlank(result)) {
      // Writes back the value, including a telephony value, so the stored id tracks the latest
      // one.
      persistentDeviceId.set(result, null);
      deviceId = uriEncode(result);
    } else {
      // Unable to retrieve a device-specific ID, so simply use the installation ID.
      deviceId = getInstallationId();
    }

    return deviceId;
  }

  /**
   * Retrieves a globally unique identifier for this installation.
   */
  public String getInstallationId() {
    if (!Strings.isBlank(installationId)) return installationId;

    // Retrieve the installation ID. If we don't already have it, generate one
    // and make it permanent.
    String result = persistentInstallationId.getSynchronous();
    // A blank stored id is replaced by a new one, which is persisted so later launches reuse it.
    if (Strings.isBlank(result)) {
      result = unique.generateId();
      persistentInstallationId.set(result, null);
    }
    installationId = uriEncode(result);

    return installationId;
  }

  private static String uriEncode(String string) {
    try {
      return URLEncoder.encode(string, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is required on every Java platform, so this branch cannot run.
      throw new AssertionError(e);
    }
  }
}
