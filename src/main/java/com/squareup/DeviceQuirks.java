/*
 * Identifies the running device once, by comparing build identifiers against fixed model lists,
 * and keeps the results in one shared instance. getInstance fills every flag and the preferred
 * audio sample rate on first use, and later calls return that same object. The keyboard helpers
 * read only the Configuration passed in, except that getKeyboardMode also consults the DROID PRO
 * flag.
 */
package com.squareup;

import android.content.res.Configuration;
import android.os.Build;

/** Handles idiosyncracies of devices. */
public class DeviceQuirks {
  private final int sampleRate;
  private final boolean aceDevice;
  private final boolean nexusOne;
  private final boolean nexusSFamily;
  private final boolean droidPro;

  private static volatile DeviceQuirks instance;

  private DeviceQuirks(int sampleRate, boolean aceDevice, boolean nexusOne, boolean nexusSFamily,
      boolean droidPro) {
    this.sampleRate = sampleRate;
    this.aceDevice = aceDevice;
    this.nexusOne = nexusOne;
    this.nexusSFamily = nexusSFamily;
    this.droidPro = droidPro;
  }

  public static DeviceQuirks getInstance() {
    if (instance == null) {
      int sampleRate = -1;
      // The first list wins, so a device in both lists gets 44100. Matching is exact: SGH-T959V
      // gets 44100 while SGH-T959 gets 22050, and an unlisted device keeps -1.
      if (matchesDevice(
          "streak",
          "Desire HD",
          "HTC Desire S",
          "ADR6300",
          "htc_glacier",
          "PG86100",
          "PC36100",
          "PG06100",
          "T-Mobile G2",
          "Nexus One",
          "ADR6400L",
          "LS670",
          "thunderc",
          "MB860",
          "Droid",
          "DROID2",
          "DROID PRO",
          "DROIDX",
          "DROID X2",
          "MB855",
          "SCH-I510",
          "SPH-D700",
          "SGH-T959V",
          "SGH-T989",
          "SPH-P100",
          "Nexus S",
          "SPH-M920")) {
        sampleRate = 44100;
      } else if (matchesDevice(
          "XT910",
          "XT912",
          "SGH-T959"
      )) {
        sampleRate = 22050;
      }

      boolean aceDevice = matchesDevice("PC36100", "ace", "htc_glacier", "espresso");
      boolean nexusOne = matchesDevice("Nexus One");
      boolean nexusSFamily = matchesDevice("Nexus S", "Nexus S 4G", "Desire HD", "Galaxy Nexus");
      boolean droidPro = matchesDevice("DROID PRO");

      instance = new DeviceQuirks(sampleRate, aceDevice, nexusOne, nexusSFamily, droidPro);
    }
    return instance;
  }

  private static boolean matchesDevice(String... models) {
    boolean matches = false;
    for (String model : models) {
      // A name counts only if it equals the model, device or product string exactly, including
      // case; for example "Droid" does not match "DROID2".
      if (model.equals(Build.MODEL) || model.equals(Build.DEVICE) || model.equals(Build.PRODUCT)) {
        matches = true;
        break;
      }
    }
    return matches;
  }

  public boolean hasHardKeyboard(Configuration config) {
    // True for any reported keyboard state other than UNDEFINED, whether the keyboard is exposed
    // or hidden.
    return config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;
  }

  public int getKeyboardMode(Configuration config) {
    // Returns 2 only when the device is not DROID PRO and isHardKeyboardHidden is true; every
    // other case yields 1.
    if (!droidPro && isHardKeyboardHidden(config)) {
      return 2;
    } else {
      return 1;
    }
  }

  public boolean isHardKeyboardHidden(Configuration config) {
    return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
  }

  /** true for Nexus One */
  public boolean isNexusOne() {
    return nexusOne;
  }

  /** true for Nexus S, Nexus S 4G, Desire HD, and Galaxy Nexus */
  public boolean isNexusSFamily() {
    return nexusSFamily;
  }

  public boolean isAceDevice() {
    return aceDevice;
  }

  /** Returns the preferred sample rate, or -1. */
  public int getSampleRate() {
    return sampleRate;
  }
}
