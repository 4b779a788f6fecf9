/*
 * Reply to a postal-code lookup: the code plus the candidate city and state locations, any of
 * which may be flagged as the default city.
 */
package com.squareup.server.address;

import java.util.Collections;
import java.util.List;

public class PostalCodeResponse {
  private final String postal_code;
  private final List<PostalLocation> results;

  public PostalCodeResponse() {
    this(null, null);
  }

  public PostalCodeResponse(String postal_code, List<PostalLocation> results) {
    this.postal_code = postal_code;
    this.results = results;
  }

  public String getPostalCode() {
    return postal_code;
  }

  /**
   * The full list of locations associated with the postal code.
   */
  public List<PostalLocation> getAllResults() {
    return results != null ? results : Collections.<PostalLocation>emptyList();
  }

  /**
   * Returns the index of the first flagged location, or -1. For example, flags false, true, true
   * give 1, and an empty or null list gives -1.
   */
  public int getDefaultCityIndex() {
    List<PostalLocation> results = getAllResults();
    for (int i = 0; i < results.size(); i++) {
      PostalLocation postalLocation = results.get(i);
      if (postalLocation.isDefaultCity()) {
        return i;
      }
    }
    return -1;
  }
}
