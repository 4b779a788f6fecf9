/*
 * One city and state abbreviation matched to a postal code, with a flag marking the default city
 * that PostalCodeResponse.getDefaultCityIndex looks for. The no-arg constructor leaves both
 * strings null and the flag false.
 */
package com.squareup.server.address;

public class PostalLocation {
  private final String city;
  private final String state_abbreviation;
  private final boolean default_city;

  public PostalLocation() {
    this(null, null, false);
  }

  public PostalLocation(String city, String state_abbreviation, boolean default_city) {
    this.city = city;
    this.state_abbreviation = state_abbreviation;
    this.default_city = default_city;
  }

  public String getStateAbbreviation() {
    return state_abbreviation;
  }

  public String getCity() {
    return city;
  }

  public boolean isDefaultCity() {
    return default_city;
  }
}
