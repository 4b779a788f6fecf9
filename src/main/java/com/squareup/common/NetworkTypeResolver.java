package com.squareup.common;

import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the underlying network type into a String value that either uniquely identifies
 * the technology, or is Unknown.  The specific value is used directly when identifying the
 * latter.
 */
@Singleton
public class NetworkTypeResolver {
  private final TelephonyManager telephonyManager;
  private final Map<Integer, String> typeNames = new HashMap<Integer, String>();

  @Inject
  public NetworkTypeResolver(TelephonyManager telephonyManager) {
    this.telephonyManager = telephonyManager;
    // Builds a code-to-name table from TelephonyManager's NETWORK_TYPE_ constants by reflection,
    // so newer constants appear without a hand-kept list.
    Field[] fields = TelephonyManager.class.getDeclaredFields();
    for (Field f : fields) {
      String fName = f.getName();
      if (Modifier.isStatic(f.getModifiers()) && fName.startsWith("NETWORK_TYPE_") && f.getType() == int.class) {
        // e.g. NETWORK_TYPE_CDMA
        String typeName = fName.substring("NETWORK_TYPE_".length());
        try {
          // Static fields are read with a null receiver; if two constants share a value, the last
          // one wins.
          typeNames.put(f.getInt(null), typeName);
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      }
    }
  }

  public String getNetworkTypeName() {
    // Returns null for a code that has no matching constant.
    return typeNames.get(telephonyManager.getNetworkType());
  }
}
