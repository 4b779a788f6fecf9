/*
 * Holds the Hoptoad endpoint url and API key, read from the properties hoptoad.url and
 * hoptoad.api.key; a field stays null when its property is absent.
 */
package com.squareup.hoptoad;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Properties;

public class HoptoadConfig {
  public String url;
  public String api_key;

  public HoptoadConfig() {
  }

  public HoptoadConfig(Properties properties) {
    url = properties.getProperty("hoptoad.url", null);
    api_key = properties.getProperty("hoptoad.api.key", null);
  }

  /**
   * Depends only on the key, so an enabled config can still fail validate() when url is null or
   * empty.
   */
  public boolean enabled() {
    return !Strings.isNullOrEmpty(api_key);
  }

  public void validate() {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(url), "url is required");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(api_key), "api_key is required");
  }
}
