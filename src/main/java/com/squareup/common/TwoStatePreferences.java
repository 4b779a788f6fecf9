package com.squareup.common;

import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

/**
 * Reads and sets the checked state as a CheckBoxPreference before API 14 and as a
 * TwoStatePreference from API 14 on.
 */
public class TwoStatePreferences {
  public static void setPreferenceChecked(Preference preference, boolean checked) {
    // TwoStatePreference exists only from API 14, so older devices must be given a
    // CheckBoxPreference, otherwise the cast throws.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      ((CheckBoxPreference) preference).setChecked(checked);
    } else {
      ((TwoStatePreference) preference).setChecked(checked);
    }
  }

  public static boolean isPreferenceChecked(Preference preference) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return ((CheckBoxPreference) preference).isChecked();
    } else {
      return ((TwoStatePreference) preference).isChecked();
    }
  }
}
