/*
 * Holds a user's profile, filled by Gson through its private no-arg constructor and snake_case
 * fields. The getters derive values from it: first and last name, initials, a Twitter handle
 * without prefixes, a parsed card color, and empty image placeholders. refresh copies a subset of
 * fields from an AccountStatusResponse's user into this same instance, so anyone holding it sees
 * the updates. getExtension builds and caches one add-on per Type through an Extender, and dispose
 * later releases any add-on that implements Disposable.
 */
package com.squareup.server;

import com.squareup.server.account.AccountStatusResponse;
import com.squareup.util.Colors;
import com.squareup.util.Objects;
import com.squareup.util.Strings;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({ "ConstantConditions", "UnusedDeclaration" }) public class User
    implements AccountRefresh, Disposable, Serializable {
  private static final long serialVersionUID = 1L;

  // ARGB value returned when card_color is blank, and also passed to the hex parser as its
  // fallback.
  public static final int DEFAULT_CARD_COLOR = 0xff0e71ac;

  // Each match is one run of non-whitespace, with any trailing whitespace consumed as well.
  private static final Pattern initialsPattern = Pattern.compile("(\\S+)\\s*");

  private String id;
  private String name;
  private String email;
  private String profile_image_square400_url;
  private Images image;
  private String featured_image_url;
  private String menu_url;
  private String bio;
  private String phone;
  private LatLong location;
  private float location_uncertainty;
  private String twitter;
  // Cache filled on the first getTwitter call. Because it is transient, it is rebuilt after
  // deserialization.
  private transient String sanitizedTwitter;
  private String url;
  private String street1;
  private String street2;
  private String city;
  private String state;
  private String postal_code;
  private String card_color;
  private boolean pin_set;
  private boolean mobile_business;
  private boolean can_accept_incentive_payments;
  private String short_url;
  private CuratedImage curated_image;

  // Shared placeholders returned in place of null, so callers can chain getters without null
  // checks.
  private static final Images EMPTY_IMAGES = new Images(null, null, null, null);
  private static final CuratedImage EMPTY_CURATED_IMAGES = new CuratedImage(null, null);

  // Created on the first getExtension call. Because it is transient, extensions are not serialized
  // and are rebuilt on demand.
  private transient Map<Type, Object> extensions;

  @SuppressWarnings("unused") // Needed for gson
  private User() {
  }

  public User(String id, String name, String email) {
    this.id = id;
    this.name = name;
    this.email = email;
  }

  public User(String id, String name, String profileImageUrl, Images images, String featuredImageUrl,
      LatLong location, String cardColor, String email, boolean isPinSet) {
    this(id, name, email);
    this.profile_image_square400_url = profileImageUrl;
    this.image = images;
    this.featured_image_url = featuredImageUrl;
    this.location = location;
    this.card_color = cardColor;
    this.pin_set = isPinSet;
  }

  public User(String id, String name, String profileImageUrl, Images images, String featuredImageUrl,
      LatLong location, String cardColor, String email, boolean isPinSet, boolean canAcceptPayments) {
    this(id, name, profileImageUrl, images, featuredImageUrl, location, cardColor, email,
        isPinSet);
    this.can_accept_incentive_payments = canAcceptPayments;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** Get the user's first name from their full name. */
  public String getFirstName() {
    // Splitting happens at the first space after trimming, so "  Ada Lovelace " gives "Ada", and a
    // single word is returned whole.
    if (name == null) return null;
    String maybeFirstName = name.trim();
    if (maybeFirstName.contains(" ")) {
      maybeFirstName = maybeFirstName.substring(0, maybeFirstName.indexOf(" ")).trim();
    }
    return maybeFirstName;
  }

  /** Get the user's last name from their full name. */
  public String getLastName() {
    if (name == null) return null;
    String maybeLastName = name.trim();
    // Everything after the first space is kept, so "Mary Ann Smith" gives "Ann Smith". A name with
    // no space gives "".
    if (maybeLastName.contains(" ")) {
      maybeLastName = maybeLastName.substring(maybeLastName.indexOf(" ") + 1, maybeLastName.length())
          .trim();
    } else {
      maybeLastName = "";
    }
    return maybeLastName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmail() {
    return email;
  }

  public String getProfileImageUrl() {
    return profile_image_square400_url;
  }

  public Images getImages() {
    return image != null ? image : EMPTY_IMAGES;
  }

  public CuratedImage getCurated() {
    return curated_image != null ? curated_image : EMPTY_CURATED_IMAGES;
  }

  public String getMenuUrl() {
    return menu_url;
  }

  public String getTwitter() {
    // The handle is sanitized only once. Later calls return the cached value.
    if (sanitizedTwitter == null && twitter != null) {
      sanitizedTwitter = sanitizeTwitterHandle(twitter);
    }
    return sanitizedTwitter;
  }

  static String sanitizeTwitterHandle(String twitter) {
    // Trim off twitter URLs and @ signs
    final String[] garbagePrefixes = new String[] {
        "@",
        "https://twitter.com/#!/",
        "http://twitter.com/#!/",
        "https://twitter.com/",
        "http://twitter.com/",
        "https://www.twitter.com/#!/",
        "http://www.twitter.com/#!/",
        "https://www.twitter.com/",
        "http://www.twitter.com/"
    };
    for (String garbage : garbagePrefixes) {
      if (twitter.startsWith(garbage)) {
        twitter = twitter.substring(garbage.length());
        break;
      }
    }
    return twitter;
  }

  public String getBio() {
    return bio;
  }

  public String getPhone() {
    return phone;
  }

  public LatLong getLocation() {
    return location;
  }

  public void setLocation(LatLong location) {
    this.location = location;
  }

  public float getLocationUncertainty() {
    return location_uncertainty;
  }

  public void setLocationUncertainty(float uncertainty) {
    this.location_uncertainty = uncertainty;
  }

  public int getCardColor() {
    // Blank or null card_color skips parsing altogether. Any other value is handed to
    // Colors.parseHex together with the default.
    return !Strings.isBlank(card_color) ? Colors.parseHex(card_color, DEFAULT_CARD_COLOR)
        : DEFAULT_CARD_COLOR;
  }

  public String getStreet() {
    return street1;
  }

  public String getCity() {
    return city;
  }

  public String getState() {
    return state;
  }

  public String getPostalCode() {
    return postal_code;
  }

  public void setPinSet(boolean pinSet) {
    pin_set = pinSet;
  }

  public boolean isMobile() {
    return mobile_business;
  }

  public boolean canAcceptIncentivePayments() {
    return can_accept_incentive_payments;
  }

  public String getShortUrl() {
    return short_url;
  }

  public boolean isPolitical() {
    // Any email that contains the substring "political", anywhere, counts.
    return email != null && email.contains("political");
  }

  public String getInitials() {
    // Null or blank names return "" rather than null.
    if (Strings.isBlank(name)) {
      return "";
    }
    StringBuilder initials = new StringBuilder();
    boolean first = true;
    Matcher initialsMatcher = initialsPattern.matcher(name);
    // Each word adds its upper-cased first character, with "." between words, so "ada  von
    // lovelace" gives "A.V.L" and no dot is added at the end.
    while (initialsMatcher.find()) {
      if (!first) {
        initials.append(".");
      }
      first = false;
      initials.append(Character.toUpperCase(initialsMatcher.group(1).charAt(0)));
    }
    return initials.toString();
  }

  @Override public void refresh(AccountStatusResponse status) {
    // A null status leaves this instance unchanged. Otherwise status.getUser() must be non-null.
    // Only the fields listed below are copied, so bio, phone, twitter, the address fields,
    // menu_url, short_url and the rest keep their old values.
    if (status != null) {
      User upToDate = status.getUser();

      id = upToDate.id;
      name = upToDate.name;
      profile_image_square400_url = upToDate.profile_image_square400_url;
      image = upToDate.image;
      featured_image_url = upToDate.featured_image_url;
      location = upToDate.location;
      card_color = upToDate.card_color;
      email = upToDate.email;
      pin_set = upToDate.pin_set;
      can_accept_incentive_payments = upToDate.can_accept_incentive_payments;
    }
  }

  @Override public void dispose() {
    // Extensions are created lazily; nothing to dispose if none were requested.
    if (extensions == null) return;
    // The map is not cleared, so a later getExtension for the same Type returns the disposed
    // instance.
    for (Object x : extensions.values()) {
      if (x instanceof Disposable) {
        ((Disposable) x).dispose();
      }
    }
  }

  public boolean hasImage() {
    return !Strings.isBlank(getProfileImageUrl());
  }

  // Supplies the cache key and a factory for an add-on tied to a single User.
  public interface Extender<T> {
    Type extensionType();

    T createFor(User user);
  }

  @SuppressWarnings("unchecked")
  public <T> T getExtension(Extender<T> extender) {
    // Extensions are keyed by the Type the extender reports, so two extenders that report the same
    // Type share one instance.
    Type key = extender.extensionType();
    if (extensions == null) {
      extensions = new HashMap<>();
    }
    T extension = (T) extensions.get(key);
    // If createFor returns null, a null is stored, and the factory runs again on the next call.
    if (extension == null) {
      extension = extender.createFor(this);
      extensions.put(key, extension);
    }
    return extension;
  }

  @Override public String toString() {
    return "user:" + id + "(" + name + ", " + email + ")";
  }

  // Orders users by name alone. Objects.compare decides how null names are handled.
  public static class NameComparator implements Comparator<User> {
    @Override public int compare(User a, User b) {
      return Objects.compare(a.getName(), b.getName());
    }
  }
}
